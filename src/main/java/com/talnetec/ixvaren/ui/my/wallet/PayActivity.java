/*
 * Payment screen for a PayInfo passed in the "pay_info" extra. A nonzero transaction amount fixes
 * the sum and disables the field; otherwise the user types an amount, and a TextWatcher accepts it
 * only if it parses, is at most MAX_APY_MONEY and has at most two decimals, otherwise it restores
 * the last accepted text. Tapping pay hides the keyboard, formats the amount to two decimals, asks
 * for confirmation and then calls WalletBiz.pay on a background task, closing the screen on
 * success. Any exception during setup, such as a missing PayInfo or an unparsable amount, shows
 * qr_parse_failure and finishes.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WalletBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.my.wallet.model.PayInfo;

public class PayActivity extends BaseHeaderActivity {

    private EditText edtMoney;
    private TextView tvConsumptionName;
    private PayInfo payInfo;

    /**
     * Inclusive upper bound: 1000000 is accepted, 1000000.01 is reverted.
     */
    private double MAX_APY_MONEY = 1000000d;
    /**
     * Last accepted amount text; the watcher restores it when new input is rejected.
     */
    private String lastContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        setHeaderCenterTextRes(R.string.pay);
        payInfo = (PayInfo) getIntent().getSerializableExtra("pay_info");
        init();
    }

    private void init() {

        edtMoney = (EditText) findViewById(R.id.edt_money);
        tvConsumptionName = (TextView) findViewById(R.id.tv_consumption_name);

        try {
            // Double.valueOf throws for a null or non-numeric amount, which the catch below turns
            // into the parse-failure exit.
            if (Double.valueOf(payInfo.getTransactionMoney()) != 0) {
                edtMoney.setEnabled(false);
                edtMoney.setText(payInfo.getTransactionMoney());
            }
            tvConsumptionName.setText(payInfo.getConsumptionName());

            findViewById(R.id.tv_pay).setOnClickListener(this);
            edtMoney.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // setText(lastContent) calls this method again; because the text then equals
                    // lastContent, this early return prevents endless re-validation.
                    if (lastContent.equals(s.toString())) return;

                    String money = s.toString().trim();
                    // An empty field counts as 0, so it is accepted and lastContent becomes "0".
                    money = money.equals("") ? "0" : money;

                    // 超过最大提取金额，重置提取金额为原先值
                    double moneyValue;
                    try {
                        // Input such as "12a" fails to parse and is replaced by the last accepted
                        // text, with the cursor moved to its end.
                        moneyValue = Double.valueOf(money);
                    } catch (NumberFormatException e) {
                        edtMoney.setText(lastContent);
                        edtMoney.setSelection(lastContent.length());
                        return;
                    }
                    if (moneyValue > MAX_APY_MONEY) {
                        edtMoney.setText(lastContent);
                        edtMoney.setSelection(lastContent.length());
                        return;
                    }

                    // 设定提取金额小数后2位
                    String[] moneySplit = money.split("\\.");
                    // For example, "3.456" splits into "3" and "456" and is rejected, while "3."
                    // splits into just "3" and is accepted.
                    if (moneySplit.length == 2 && moneySplit[1].length() > 2) {
                        edtMoney.setText(lastContent);
                        edtMoney.setSelection(lastContent.length());
                        return;
                    }
                    lastContent = money;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });

        } catch (Exception e) {
            // Catches null payInfo and bad amounts from the block above, then closes the screen.
            App.Logger.t(this, R.string.qr_parse_failure);
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tv_pay:
                SoftInputUtil.hideSoftKeyboard(edtMoney);
                pay();
                break;
        }
    }

    @SuppressLint("DefaultLocale")
    private void pay() {
        // Reads the field even when it is disabled and holds the preset amount.
        String payMoney = edtMoney.getText().toString();

        if (StringUtil.isEmpty(payMoney)) {
            App.Logger.t(this, R.string.pay_money_hint);
            return;
        }

        // Locale.US forces a dot as the decimal separator whatever the device locale is; for
        // example, "12.5" becomes "12.50" and "3." becomes "3.00".
        final String money = String.format(Locale.US, "%.2f", Double.valueOf(payMoney));
        new PromptOkCancel(this) {
            @Override
            protected void onOk() {

                // The payment is sent only after the user confirms the formatted amount.
                doPay(money);
            }
        }.show(R.string.prompt, getString(R.string.confirm_pay_prompt, money));
    }

    @SuppressLint("DefaultLocale")
    private void doPay(final String money) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // Sends the consumption code, the current user's code, the receiver's code and the
                // two-decimal amount, along with the fixed values "001" and "002".
                WalletBiz.pay(payInfo.getConsumptionCode(), App.getCurrentUser().getCode(), payInfo.getRecUserCode()
                        , money, "001", "002");

                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                // Shows the success message and closes the screen only after the pay call has
                // returned without throwing.
                App.Logger.t(PayActivity.this, R.string.pay_success);
                finish();
            }

            ;

        }.execute();
    }


}
