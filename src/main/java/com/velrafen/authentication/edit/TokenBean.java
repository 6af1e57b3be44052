package com.velrafen.authentication.edit;

import java.util.Arrays;
import java.util.Objects;

/** A token with the name the user gave it. */
public class TokenBean {
    private String name;
    private Token token;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    /** Two beans are equal when they have the same name and the same secret. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TokenBean)) {
            return false;
        }
        TokenBean other = (TokenBean) o;
        return Objects.equals(name, other.name) && Arrays.equals(token.getSecret(), other.token.getSecret());
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(name) + Arrays.hashCode(token.getSecret());
    }
}
