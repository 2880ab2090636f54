/*
 * Dial pad screen that builds a number in a TextView from key presses and passes it to
 * CallController to call it, toggle a callback, or call voice mail. onAttach reads two saved
 * SSIDs, onResume fetches the controller, and onActivityCreated wires every key. Before each
 * outgoing action, if both SSIDs are set, location settings are requested, and on Oreo or later
 * the action stops with a toast unless location permission and GPS are on; Wi-Fi settings are then
 * applied. One Handler runs the delayed tasks for a long-pressed 0 and a held back key.
 */
package com.drabenia.iqall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drabenia.iqall.connection.NetworkHelper;

public class KeypadFragment extends Fragment {

    Handler handler;
    /**
     * Assigned in onResume, so key listeners depend on the fragment having resumed before they
     * fire.
     */
    CallController dialer;
    Runnable plusRunnable;
    Runnable deleteRunnable;
    TextView numberView;
    /**
     * Recalled into the display when call is pressed with nothing typed.
     */
    String lastNumber;
    private Context context;
    /**
     * An empty string means the preference is unset, and that skips the location check.
     */
    private String primarySsid, secondarySsid;

    /**
     * Creates a new instance of this fragment. The number is not used.
     *
     * @param number ignored
     * @return A new instance of fragment KeypadFragment.
     */
    public static KeypadFragment newInstance(String number) {
        Bundle args = new Bundle();
        KeypadFragment fragment = new KeypadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void vibrate(KeypadFragment fragment, int i) {
        // Needs the fragment to be attached, because the service comes from its activity.
        Vibrator vibr = (Vibrator) fragment.getActivity().
                getSystemService(Context.VIBRATOR_SERVICE);
        vibr.vibrate(i);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button vmailButton;
        vmailButton = getActivity().
                findViewById(R.id.keypad_button1);

        // Extras from the launching intent: a number to prefill, or a voice mail status.
        String number = getActivity().getIntent().getStringExtra("NUMBER");
        String status = getActivity().getIntent().getStringExtra("VOICE_MAIL");

        numberView = getActivity().
                findViewById(R.id.number_dialed);

        // A prefilled number wins, and the new voice mail icon is shown only when no number was
        // passed.
        if (number != null && !number.isEmpty() && number != "")
            numberView.setText(number);
        else if ("New voice mail".equals(status)) {
            enableNewVoiceMailIcon(vmailButton);
        }

        handler = new Handler();

        // Long press on "0" replaces the last digit with "+"
        plusRunnable = new Runnable() {
            @Override
            public void run() {
                // The cast relies on the text having been set from a String, as every setText in
                // this class does.
                String text = (String) numberView.getText();
                if (text.length() > 0) {
                    vibrate(KeypadFragment.this, 20);
                    // For example, "120" held for a second becomes "12+".
                    numberView.setText(text.substring(0, text.length() - 1) + "+");
                }
            }
        };

        // Keeps deleting the last digit while the back button is held
        deleteRunnable = new Runnable() {
            @Override
            public void run() {
                    String text = (String)numberView.getText();
                    if(text.length() > 0) {
                        numberView.setText(text.substring(0, text.length() - 1));
                        // Reposts itself every 200 ms until the text is empty or the key is
                        // released. Holding it for 450 ms on "1234" deletes at 0, 200 and 400 ms,
                        // leaving "1".
                        handler.postDelayed(deleteRunnable, 200);
                    }
            }
        };

        // Array order maps each index to a symbol: 0 to 8 type 1 to 9, 9 types "*" and 10 types
        // "#". keypad_button1 also gets the voice mail long click below.
        int[] ids = {R.id.keypad_button1, R.id.keypad_button2, R.id.keypad_button3,
                R.id.keypad_button4, R.id.keypad_button5, R.id.keypad_button6,
                R.id.keypad_button7, R.id.keypad_button8, R.id.keypad_button9,
                R.id.keypad_button_star, R.id.keypad_button_chapar};
        for (int i = 0; i < ids.length; i++) {
            // A final copy, so each listener keeps its own index.
            final int buttonIndex = i;
            Button btn = getActivity().findViewById(ids[i]);
            btn.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           vibrate(KeypadFragment.this, 13);
                                           if (9 == buttonIndex)
                                               numberView.setText(numberView.getText() + "*");
                                           else if (10 == buttonIndex)
                                               numberView.setText(numberView.getText() + "#");
                                           else
                                               numberView.setText(numberView.getText() + String.valueOf(buttonIndex + 1));
                                       }
                                   }
            );
        }

        final Button zeroBtn = getActivity().findViewById(R.id.keypad_button_0);
        zeroBtn.setSoundEffectsEnabled(true);
        // A touch listener, not a click listener, so that press and release times drive the "+"
        // long press. Returning true consumes every event, so the click sound and pressed state
        // are set by hand.
        zeroBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrate(KeypadFragment.this, 13);
                    numberView.setText(numberView.getText() + "0");
                    // If the key is still down after 1000 ms, plusRunnable replaces the 0 just
                    // typed.
                    handler.postDelayed(plusRunnable, 1000);

                    zeroBtn.playSoundEffect(SoundEffectConstants.CLICK);
                    zeroBtn.setPressed(true);
                } else if (MotionEvent.ACTION_UP == event.getAction()
                        || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    // Releasing, or a cancelled touch, before one second cancels the "+" replacement
                    // and the 0 stays.
                    handler.removeCallbacks(plusRunnable);
                    zeroBtn.setPressed(false);
                }

                return true;
            }
        });

        vmailButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The same gate is used by the toggle and call keys and in RecentsFragment.
                if (!"".equals(primarySsid) && !"".equals(secondarySsid)) {
                    NetworkHelper.requestLocationSettings(getActivity(), context);
                    if (NetworkHelper.isOreoOrLater()
                            && (!NetworkHelper.hasLocationPermission(context) || !NetworkHelper.isGpsEnabled(context))) {
                        Toast.makeText(context, "Please turn on GPS and give Location Permission", Toast.LENGTH_SHORT).show();
                        // Returning true still consumes the long press, so no click follows.
                        return true;
                    }
                }
                NetworkHelper.applyWifiSettings(context);

                // Clears the new voice mail mark before the call is placed.
                disableNewVoiceMailIcon(vmailButton);

                dialer.callVoiceMail();

                return true;
            }
        });

        ImageButton toggleButton = getActivity().
                findViewById(R.id.keypad_button_toggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate(KeypadFragment.this, 20);
                if (!"".equals(primarySsid) && !"".equals(secondarySsid)) {
                    NetworkHelper.requestLocationSettings(getActivity(), context);
                    if (NetworkHelper.isOreoOrLater()
                            && (!NetworkHelper.hasLocationPermission(context) || !NetworkHelper.isGpsEnabled(context))) {
                        Toast.makeText(context, "Please turn on GPS and give Location Permission", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                NetworkHelper.applyWifiSettings(context);

                // Sends the current text, which may be empty, and then clears the display.
                dialer.toggleCallback(numberView.getText().toString());
                numberView.setText("");
            }
        });
        ImageButton callButton = getActivity().
                findViewById(R.id.keypad_button_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate(KeypadFragment.this, 20);
                // With nothing typed, the key recalls the last number and dials nothing.
                if (numberView.getText().length() > 0) {
                    if (!"".equals(primarySsid) && !"".equals(secondarySsid)) {
                        NetworkHelper.requestLocationSettings(getActivity(), context);
                        if (NetworkHelper.isOreoOrLater()
                                && (!NetworkHelper.hasLocationPermission(context) || !NetworkHelper.isGpsEnabled(context))) {
                            Toast.makeText(context, "Please turn on GPS and give Location Permission", Toast.LENGTH_SHORT).show();
                            return ;
                        }
                    }
                    NetworkHelper.applyWifiSettings(context);

                    // Empty name and extra fields, and -1 as contact id, because a typed number
                    // has no contact.
                    dialer.makeCall(numberView.getText().toString(), "", "", -1);
                    // Saved before the display is cleared, so a later press with nothing typed can
                    // restore it.
                    lastNumber = numberView.getText().toString();
                    numberView.setText("");
                } else {
                    if (lastNumber.length() > 0)
                        numberView.setText(lastNumber);
                    else
                        Toast.makeText(context, "No number dialed", Toast.LENGTH_SHORT).show();
                }
            }
        });
        final ImageButton backButton = getActivity().
                findViewById(R.id.keypad_button_back);
        backButton.setSoundEffectsEnabled(true);
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrate(KeypadFragment.this, 20);
                    // The first delete runs at once, and deleteRunnable then repeats it while the
                    // key is held.
                    handler.post(deleteRunnable);

                    backButton.setPressed(true);
                } else if (MotionEvent.ACTION_UP == event.getAction()
                        || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    // Release or a cancelled touch stops the repeat. The click sound plays on release
                    // here, while the 0 key plays it on press.
                    handler.removeCallbacks(deleteRunnable);

                    backButton.playSoundEffect(SoundEffectConstants.CLICK);
                    backButton.setPressed(false);
                }
                return true;
            }
        });
    }

    /**
     * setCompoundDrawables uses the drawable's bounds as they are, so the bounds are set to its
     * intrinsic size first or it would not show. The new icon goes on the right side.
     */
    private void disableNewVoiceMailIcon(Button vmailButton) {
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Drawable image = getResources().getDrawable(R.drawable.ic_dialpad_voice_mail_24);
        if (image != null) {
            image.setBounds( 0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight() );
            vmailButton.setCompoundDrawables(null, null, image, null);
        }
    }

    /**
     * Mirror of disableNewVoiceMailIcon, using the new voice mail drawable.
     */
    private void enableNewVoiceMailIcon(Button vmailButton) {
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Drawable image = getResources().getDrawable(R.drawable.ic_dialpad_new_voice_mail_24);
        if (image != null) {
            image.setBounds( 0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight() );
            vmailButton.setCompoundDrawables(null, null, image, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for toasts and NetworkHelper calls in the listeners.
        this.context = context;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once on attach, so changing the SSIDs takes effect only when the fragment is
        // attached again.
        primarySsid = sharedPreferences.getString(this.context.getString(R.string.key_ssid_1), "");
        secondarySsid = sharedPreferences.getString(this.context.getString(R.string.key_ssid_2), "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so that the call key's length check works before any call is made.
        lastNumber = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_keypad, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again on each resume, before any key can be pressed.
        dialer = CallController.getInstance(getActivity());
    }

}
