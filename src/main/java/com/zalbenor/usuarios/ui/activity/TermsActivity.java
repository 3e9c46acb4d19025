/*
 * Screen that only inflates the terms layout on creation. Unlike the privacy screen, it extends
 * AppCompatActivity directly.
 */
package com.zalbenor.usuarios.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalbenor.usuarios.R;

public class TermsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
    }
}
