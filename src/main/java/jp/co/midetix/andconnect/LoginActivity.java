package jp.co.midetix.andconnect;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Log-in screen started by SplashActivity: e-mail and password, a log-in button, a link to
 * create an account and a guest entry.
 */
public class LoginActivity extends Activity {

    private EditText mEmail;
    private EditText mPassword;
    private Button mLoginButton;
    private TextView mCreateAccount;
    private TextView mGuest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.and_login);

        mEmail = (EditText) findViewById(R.id.et_login_email);
        mPassword = (EditText) findViewById(R.id.et_login_password);
        mLoginButton = (Button) findViewById(R.id.btn_login);
        mCreateAccount = (TextView) findViewById(R.id.tv_create_account);
        mGuest = (TextView) findViewById(R.id.tv_guest);
    }
}
