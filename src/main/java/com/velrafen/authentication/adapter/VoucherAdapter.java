package com.velrafen.authentication.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.velrafen.authentication.R;
import com.velrafen.authentication.constants.Constants;
import com.velrafen.authentication.edit.Token;
import com.velrafen.authentication.edit.TokenBean;

import java.util.List;

/**
 * Lists each token's name and current code. TOTP codes are redrawn every second, so they change
 * when their period rolls over; a tap on a HOTP row moves its counter on and saves the list.
 */
public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.ViewHolder> {
    private final List<TokenBean> tokenList;
    private final SharedPreferences sharedPreferences;
    private final Context context;

    public VoucherAdapter(List<TokenBean> tokenList, SharedPreferences sharedPreferences, Context context) {
        this.tokenList = tokenList;
        this.sharedPreferences = sharedPreferences;
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // A view that has left its window keeps what it is handed, so the ticks end with the screen.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                recyclerView.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_voucher, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TokenBean tokenBean = tokenList.get(position);
        Token token = tokenBean.getToken();
        holder.tvName.setText(tokenBean.getName());
        holder.tvCode.setText(token.getCode(System.currentTimeMillis()));
        holder.itemView.setOnClickListener(token.isHotp() ? v -> {
            token.increment();
            if (sharedPreferences != null) sharedPreferences.edit().putString(Constants.KEY_LOCAL_TOKENBEAN, new Gson().toJson(tokenList)).apply();
            notifyItemChanged(holder.getAdapterPosition());
        } : null);
    }

    @Override
    public int getItemCount() {
        return tokenList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvCode;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvCode = itemView.findViewById(R.id.tv_code);
        }
    }
}
