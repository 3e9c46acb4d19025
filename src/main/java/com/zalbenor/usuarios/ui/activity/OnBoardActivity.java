/*
 * Where a user who is not signed in lands: e-mail and password sign-in against the backend. The
 * token is saved as access_token with logged_in true and the home screen opens; an empty field
 * or a refused sign-in shows a message.
 */
package com.zalbenor.usuarios.ui.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.base.BaseActivity;
import com.zalbenor.usuarios.data.SharedHelper;
import com.zalbenor.usuarios.data.network.ApiClient;
import com.zalbenor.usuarios.ui.activity.main.MainActivity;

import java.util.HashMap;

import butterknife.BindView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The activity sends the sign-in itself instead of going through a presenter. It keeps its own
 * subscription, shows the loading dialog while waiting, and on success stores the token before it
 * leaves for the home screen.
 */
public class OnBoardActivity extends BaseActivity {

    /**
     * The subscription lives here so that onDestroy can drop a reply that comes back after the
     * screen is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @BindView(R.id.email)
    EditText email;
    @BindView(R.id.password)
    EditText password;

    @Override
    public int getLayoutId() {
        return R.layout.activity_on_board;
    }

    @Override
    public void initView() {
        findViewById(R.id.sign_in).setOnClickListener(v -> signIn());
    }

    private void signIn() {
        // The e-mail is trimmed, but the password is sent exactly as typed, spaces included.
        String mail = email.getText().toString().trim();
        String pass = password.getText().toString();
        if (mail.isEmpty()) {
            Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        if (pass.isEmpty()) {
            Toast.makeText(this, R.string.invalid_password, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", mail);
        params.put("password", pass);
        showLoading();
        // The request runs on an io thread and the result is handled on the main thread. A failure
        // goes to handleError, which closes the dialog and shows a message.
        disposables.add(ApiClient.get().login(params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> {
                    hideLoading();
                    // The token is written before MainActivity starts, so ApiClient's interceptor,
                    // which reads access_token on each request, already attaches it to the home
                    // screen's calls.
                    SharedHelper.putKey(this, "access_token", token.getAccessToken());
                    SharedHelper.putKey(this, "logged_in", true);
                    startActivity(new Intent(this, MainActivity.class));
                    // Finishing removes sign-in from the back stack, so back from home does not
                    // return here.
                    finish();
                }, this::handleError));
    }

    @Override
    protected void onDestroy() {
        // Clearing first stops a late reply from starting MainActivity. Hiding the dialog keeps it
        // from outliving its window.
        disposables.clear();
        hideLoading();
        super.onDestroy();
    }
}
