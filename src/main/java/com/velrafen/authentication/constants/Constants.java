package com.velrafen.authentication.constants;

public class Constants {
    /** The plain preferences file of older versions. */
    public static final String SP_LOCAL_TOKENBEAN = "sp_local_tokenbean";
    /** The encrypted preferences file. */
    public static final String SP_LOCAL_TOKENBEAN_V2 = "sp_local_tokenbean_v2";
    /** The token list, as one Gson JSON string. */
    public static final String KEY_LOCAL_TOKENBEAN = "key_local_tokenbean";
    /** True until the privacy policy is accepted. */
    public static final String Is_FirstUse = "Is_FirstUse";
}
