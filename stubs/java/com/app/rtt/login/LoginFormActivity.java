// Stand-in for the account sign-in form, whose service is not rebuilt here: it stores the login it is
// given under "pref_lgt_login" and returns RESULT_OK; an empty login is refused.
package com.app.rtt.login;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class LoginFormActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        TextView caption = new TextView(this);
        caption.setText(getIntent().getStringExtra("login_caption"));
        EditText login = new EditText(this);
        login.setHint("Login");
        Button sign = new Button(this);
        sign.setText("Sign in");
        layout.addView(caption);
        layout.addView(login);
        layout.addView(sign);
        setContentView(layout);

        sign.setOnClickListener(v -> {
            String text = login.getText().toString().trim();
            if (text.isEmpty()) {
                login.setError("Enter a login");
                return;
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_lgt_login", text).commit();
            setResult(RESULT_OK);
            finish();
        });
    }
}
