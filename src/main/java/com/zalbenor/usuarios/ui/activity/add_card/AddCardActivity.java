/*
 * Add-card screen that follows the app's MVP pattern. getLayoutId supplies the layout, then
 * initView attaches this activity to its presenter, sets the title and wires the submit button to
 * onClick. Tapping submit only shows a notice. onSuccess and onError are the view callbacks for a
 * presenter result: success hides the loader, shows a confirmation toast and closes the screen,
 * while a failure goes to handleError.
 */
package com.zalbenor.usuarios.ui.activity.add_card;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.base.BaseActivity;

import butterknife.BindView;

public class AddCardActivity extends BaseActivity implements AddCardIView, View.OnClickListener {

    private AddCardPresenter<AddCardActivity> presenter = new AddCardPresenter<>();

    @BindView(R.id.submit)
    Button submit;

    public AddCardActivity() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_card;
    }

    @Override
    public void initView() {

        presenter.attachView(this);
        setTitle(getString(R.string.add_card_for_payments));

        submit.setOnClickListener(this);

    }

    @Override
    public void onSuccess(Object card) {
        hideLoading();
        Toast.makeText(this, getString(R.string.card_added), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onError(Throwable e) {
        handleError(e);
    }

    @Override
    protected void onDestroy() {
        // Releases the presenter's link to this view before the activity is torn down. This pairs
        // with attachView in initView.
        presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.submit: {
                // Pagamento com cartão desativado: apenas avisa o usuário.
                Toast.makeText(this, "Card payment temporarily disabled", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
