/*
 * A four-digit PIN lock screen. onCreate loads the stored password from private shared
 * preferences. Each keypad tap appends a digit and fills one indicator dot. On the fourth digit
 * the input is compared with the stored password: a match opens MainActivity2 and finishes this
 * screen 2000 ms later, while a mismatch clears the input and all dots. The back key removes the
 * latest digit, and the reset link opens a dialog that can replace the stored password.
 */
package com.quaneto.callrecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityPassword extends BaseActivity implements View.OnClickListener {

    /**
     * Read once in onCreate, with an empty string as the default, so it is never null. The reset
     * dialog also updates it, so later PIN checks in this screen use the new value.
     */
    private String savedPassword;
    /**
     * Each dot turns green as its digit is entered and goes back to the plain circle on delete or
     * on a wrong PIN.
     */
    private ImageView pinDot1, pinDot2, pinDot3, pinDot4;
    private LinearLayout layoutDigit1, layoutDigit2, layoutDigit3, layoutDigit4, layoutDigit5, layoutDigit6, layoutDigit7, layoutDigit8, layoutDigit9, layoutDigit0, layoutDigitBack;
    private TextView resetPasswordText;


    /**
     * Holds the digits typed so far. It must stay in step with enteredCount, which picks both the
     * dot to fill and the character to delete.
     */
    StringBuilder enteredDigits;
    /**
     * Between taps this stays in 0..3, because reaching 4 triggers the check and resets it to 0.
     */
    private int enteredCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        // The preference file name and the key read here both come from string resources.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_category_password), MODE_PRIVATE);
        savedPassword = sharedPreferences.getString(getString(R.string.preference_key_password), "");
        Log.e("silentMode", "silentMode:" + (savedPassword != null));

        enteredDigits = new StringBuilder(100);
        // This must run after setContentView, or findViewById would return null.
        initViews();
    }

    /**
     * Initializes UI elements
     */
    private void initViews() {
        resetPasswordText = (TextView) findViewById(R.id.tvResetPassword);
        pinDot1 = (ImageView) findViewById(R.id.ivPIN1);
        pinDot2 = (ImageView) findViewById(R.id.ivPIN2);
        pinDot3 = (ImageView) findViewById(R.id.ivPIN3);
        pinDot4 = (ImageView) findViewById(R.id.ivPIN4);

        layoutDigit1 = (LinearLayout) findViewById(R.id.ll_digit_1);
        layoutDigit2 = (LinearLayout) findViewById(R.id.ll_digit_2);
        layoutDigit3 = (LinearLayout) findViewById(R.id.ll_digit_3);
        layoutDigit4 = (LinearLayout) findViewById(R.id.ll_digit_4);
        layoutDigit5 = (LinearLayout) findViewById(R.id.ll_digit_5);
        layoutDigit6 = (LinearLayout) findViewById(R.id.ll_digit_6);
        layoutDigit7 = (LinearLayout) findViewById(R.id.ll_digit_7);
        layoutDigit8 = (LinearLayout) findViewById(R.id.ll_digit_8);
        layoutDigit9 = (LinearLayout) findViewById(R.id.ll_digit_9);
        layoutDigit0 = (LinearLayout) findViewById(R.id.ll_digit_0);
        layoutDigitBack = (LinearLayout) findViewById(R.id.ll_digit_back);

        // Every key and the reset link share this activity as their listener, and onClick routes
        // by view id.
        layoutDigit1.setOnClickListener(this);
        layoutDigit2.setOnClickListener(this);
        layoutDigit3.setOnClickListener(this);
        layoutDigit4.setOnClickListener(this);
        layoutDigit5.setOnClickListener(this);
        layoutDigit6.setOnClickListener(this);
        layoutDigit7.setOnClickListener(this);
        layoutDigit8.setOnClickListener(this);
        layoutDigit9.setOnClickListener(this);
        layoutDigit0.setOnClickListener(this);
        layoutDigitBack.setOnClickListener(this);
        resetPasswordText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // All ten digit keys share one path. Ids that match no case are ignored.
        switch (view.getId()) {
            case R.id.ll_digit_0:
            case R.id.ll_digit_1:
            case R.id.ll_digit_2:
            case R.id.ll_digit_3:
            case R.id.ll_digit_4:
            case R.id.ll_digit_5:
            case R.id.ll_digit_6:
            case R.id.ll_digit_7:
            case R.id.ll_digit_8:
            case R.id.ll_digit_9:
                onDigitPressed(view.getId());
                break;
            case R.id.ll_digit_back:
                deleteDigit();
                break;
            case R.id.tvResetPassword:
                showResetPasswordDialog();
                break;
            default:
                break;
        }
    }

    /**
     * idArray and numberArray are parallel, so the index of the matching id gives the digit. For
     * example, ll_digit_7 sits at index 7, so 7 is appended.
     */
    private void onDigitPressed(int id) {

        int[] idArray = new int[]{
                R.id.ll_digit_0, R.id.ll_digit_1, R.id.ll_digit_2, R.id.ll_digit_3, R.id.ll_digit_4,
                R.id.ll_digit_5, R.id.ll_digit_6, R.id.ll_digit_7, R.id.ll_digit_8, R.id.ll_digit_9
        };

        int[] numberArray = new int[]{
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9
        };
        for (int i = 0; i < idArray.length; i++) {
            if (id == idArray[i]) {
                enteredDigits.append(numberArray[i]);
            }
        }

        // The new count picks which dot to fill: 1 fills pinDot1, 2 fills pinDot2, and so on up to
        // 4.
        enteredCount++;

        if (enteredCount == 1) {
            pinDot1.setImageResource(R.drawable.drawable_circle_green);
        } else if (enteredCount == 2) {
            pinDot2.setImageResource(R.drawable.drawable_circle_green);
        } else if (enteredCount == 3) {
            pinDot3.setImageResource(R.drawable.drawable_circle_green);
        } else if (enteredCount == 4) {
            pinDot4.setImageResource(R.drawable.drawable_circle_green);
            // The count is reset before the comparison so the next round starts again at the first
            // dot.
            enteredCount = 0;
            // Tapping 1, 2, 3, 4 builds "1234". This must equal savedPassword exactly.
            if (savedPassword.equals(enteredDigits.toString().trim())) {
                startActivity(new Intent(this, MainActivity2.class));
                // Finishing is posted 2000 ms later on the main thread, so this screen stays open
                // briefly behind the new one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            } else {
                // On a wrong PIN a fresh buffer replaces the old one and all four dots are
                // cleared, so the user starts over.
                enteredDigits = null;
                enteredDigits = new StringBuilder(100);
                pinDot1.setImageResource(R.drawable.drawable_circle);
                pinDot2.setImageResource(R.drawable.drawable_circle);
                pinDot3.setImageResource(R.drawable.drawable_circle);
                pinDot4.setImageResource(R.drawable.drawable_circle);
            }
        }
    }

    /**
     * Removes the character at index enteredCount-1 and clears that dot, and does nothing when the
     * count is 0. For example, with a count of 2 it deletes index 1, clears pinDot2 and leaves a
     * count of 1. A count of 4 never reaches here because it is reset to 0.
     */
    private void deleteDigit() {
        if (enteredCount != 0) {
            if (enteredCount == 3) {
                enteredDigits.deleteCharAt(2);
                pinDot3.setImageResource(R.drawable.drawable_circle);
            } else if (enteredCount == 2) {
                enteredDigits.deleteCharAt(1);
                pinDot2.setImageResource(R.drawable.drawable_circle);
            } else if (enteredCount == 1) {
                enteredDigits.deleteCharAt(0);
                pinDot1.setImageResource(R.drawable.drawable_circle);
            }
            enteredCount--;
        }
    }

    /**
     * Builds a dialog from the change-password layout with fields for the old, new and
     * confirmation passwords.
     */
    private void showResetPasswordDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityPassword.this);
        dialogBuilder.setTitle(R.string.reset_password);

        LayoutInflater layoutInflater = LayoutInflater.from(ActivityPassword.this);
        View view = layoutInflater.inflate(R.layout.layout_change_password, null);
        dialogBuilder.setView(view);

        final EditText oldPassword = (EditText) view.findViewById(R.id.etOldPassword);
        final EditText newPassword = (EditText) view.findViewById(R.id.etNewPassword);
        final EditText confirmPassword = (EditText) view.findViewById(R.id.etConfirmNewPassword);

        dialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The old password must match savedPassword exactly, with no trimming. Otherwise a
                // toast is shown.
                if (oldPassword.getText().toString().equals(savedPassword)) {
                    // If the new and confirmation entries differ, nothing is written, a toast is
                    // shown, and the dialog is still dismissed.
                    if (newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_category_password), MODE_PRIVATE).edit();
                        editor.putString("preference_key_password", newPassword.getText().toString());
                        // commit writes the change synchronously before returning.
                        editor.commit();
                        // Updating the in-memory copy lets the next PIN entry on this screen use
                        // the new password without reloading preferences.
                        savedPassword = confirmPassword.getText().toString();
                    } else {
                        Toast.makeText(ActivityPassword.this, getString(R.string.password_not_modified), Toast.LENGTH_LONG).show();
                    }
                    dialogInterface.dismiss();
                } else {
                    Toast.makeText(ActivityPassword.this, getString(R.string.password_not_modified), Toast.LENGTH_LONG).show();
                }
            }
        }).setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Discard and cancel (back key or an outside tap) both show the same "not
                // modified" toast.
                Toast.makeText(ActivityPassword.this, getString(R.string.password_not_modified), Toast.LENGTH_LONG).show();
                dialogInterface.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Toast.makeText(ActivityPassword.this, getString(R.string.password_not_modified), Toast.LENGTH_LONG).show();
            }
        });
        dialogBuilder.create();
        // show() builds the dialog from the builder and displays it.
        dialogBuilder.show();
    }

}
