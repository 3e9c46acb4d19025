/*
 * Screen that only inflates the FAQ layout on creation. All of its content comes from that layout,
 * and it has no logic of its own.
 */
package com.zalbenor.usuarios.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalbenor.usuarios.R;

public class FaqActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
    }
}
