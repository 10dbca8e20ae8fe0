/*
 * Hosts two registration forms, phone and email, as fragments in one container and switches
 * between them when their tab labels are clicked. onCreate looks up any fragments already
 * attached, opens the phone tab and registers the activity with SysApplication. setTabSelection
 * hides both forms, then shows or creates the chosen one in a single transaction.
 */
package com.tellazo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.tellazo.R;

public class Register extends FragmentActivity implements View.OnClickListener {

    private String TAG = "Register";
    private FragmentManager fragmentManager;
    private RegisterByEmail fragEmail;
    private RegisterByPhone fragPhone;

    private TextView txv_byEmail, txv_byPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register);
        Log.i(TAG, "=====onCreate()");
        initView();
        setListener();

        fragmentManager = getSupportFragmentManager();
        // After the system recreates the activity, the fragments it restored are found again by
        // their tags, so setTabSelection shows them instead of adding a second copy.
        fragPhone = (RegisterByPhone) fragmentManager.findFragmentByTag("phone");
        fragEmail = (RegisterByEmail) fragmentManager.findFragmentByTag("email");
        setTabSelection(0);

        SysApplication.getInstance().addActivity(this);
    }

    @Override
    public void onStop() {
        Log.i(TAG, "=====onstop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "=====onDestroy()");
        super.onDestroy();
    }

    private void initView() {
        txv_byEmail = (TextView) findViewById(R.id.register_email);
        txv_byPhone = (TextView) findViewById(R.id.register_phone);
    }

    private void setListener() {
        txv_byEmail.setOnClickListener(this);
        txv_byPhone.setOnClickListener(this);
    }

    /**
     * Index 0 is phone and 1 is email; any other index just hides both forms. The active label
     * gets #2dbccf and the other #5B5B5B.
     */
    private void setTabSelection(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragEmail != null) {
            transaction.hide(fragEmail);
        }
        if (fragPhone != null) {
            transaction.hide(fragPhone);
        }
        switch (index) {
        case 0:
            txv_byEmail = (TextView) findViewById(R.id.register_email);
            txv_byEmail.setTextColor(Color.parseColor("#5B5B5B"));
            txv_byPhone = (TextView) findViewById(R.id.register_phone);
            txv_byPhone.setTextColor(Color.parseColor("#2dbccf"));

            // Each form is created on first use only and added with the tag that onCreate searches
            // for.
            if (fragPhone == null) {
                fragPhone = new RegisterByPhone();
                transaction.add(R.id.fragment_id, fragPhone, "phone");
            } else {
                transaction.show(fragPhone);
            }
            break;
        case 1:
            txv_byEmail = (TextView) findViewById(R.id.register_email);
            txv_byEmail.setTextColor(Color.parseColor("#2dbccf"));
            txv_byPhone = (TextView) findViewById(R.id.register_phone);
            txv_byPhone.setTextColor(Color.parseColor("#5B5B5B"));

            if (fragEmail == null) {
                fragEmail = new RegisterByEmail();
                transaction.add(R.id.fragment_id, fragEmail, "email");
            } else {
                transaction.show(fragEmail);
            }
            break;
        default:
            break;
        }
        // Hiding and showing go out in one commit, so the two forms switch together.
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.register_phone:
            setTabSelection(0);
            break;
        case R.id.register_email:
            setTabSelection(1);
            break;

        default:
            break;
        }

    }

}
