/*
 * A login form. It inflates its layout, colors the label with the station's main color and gives
 * the button a fixed light gray background with black text. On each click it passes the typed user
 * name and password to the hosting MainActivity's checkLogin, which decides the outcome.
 */
package com.obrirel.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Asks for user name and password when the station controls access; MainActivity.checkLogin
 * decides.
 */
public class FragmentLogin extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GlobalAppClass appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        TextView label = view.findViewById(R.id.label_login);
        EditText inputUserName = view.findViewById(R.id.input_user_name_login);
        EditText inputPassword = view.findViewById(R.id.input_password_login);
        Button btnLogin = view.findViewById(R.id.btn_login);
        // The config stores a bare hex color, so '#' is added to get the form Color.parseColor
        // accepts.
        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        btnLogin.setBackgroundColor(Color.LTGRAY);
        btnLogin.setTextColor(Color.BLACK);
        // Both fields are read when the button is clicked, not when the view is created. The cast
        // requires the host to be MainActivity; any other host throws ClassCastException on the
        // click.
        btnLogin.setOnClickListener(v -> ((MainActivity) getActivity())
                .checkLogin(inputUserName.getText().toString(), inputPassword.getText().toString()));
    }
}
