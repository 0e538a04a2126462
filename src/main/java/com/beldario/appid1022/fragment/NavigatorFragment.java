/*
 * Drives turn-by-turn guidance. It starts in a prepare state showing the total route distance, and
 * after Go it switches to a hint panel that each location fix updates. The host activity must
 * implement GuidanceListener, which supplies the instructions, the current location, the on-route
 * check and speech, and receives end, mute and rebuild requests. For each fix, onLocationChanged
 * looks up an instruction, measures the distance to its first point and the distance left to the
 * end, then shows either the off-route panel or the updated hint. shownHints and shownWarnings
 * keep each instruction from being spoken twice at the same threshold. Only the started flag
 * survives recreation.
 */
package com.beldario.appid1022.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.DirectionsLang;
import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.navigator.NavigatorViews;
import com.beldario.appid1022.listeners.GuidanceListener;

import java.util.HashSet;
import java.util.Locale;

public class NavigatorFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Set by the Go button or restored from saved state. Until it is true, onLocationChanged only
     * records lastLocation and changes no views.
     */
    private boolean started = false;
    private NavigatorViews views;
    /**
     * Instructions already spoken at the near threshold (under 75) and in the warning band (250 to
     * 350). restoreState clears both sets, so a rebuilt view can speak them again.
     */
    private HashSet<Instruction> shownHints = new HashSet<>();
    private HashSet<Instruction> shownWarnings = new HashSet<>();
    /**
     * Recorded on every fix, even before guidance starts, so the reload button has a location to
     * check.
     */
    private Location lastLocation;
    private GuidanceListener listener;

    public NavigatorFragment() {
        // Required empty public constructor
    }

    /**
     * rDistance is later shown unchanged with two decimals and the km abbreviation, so 12.345
     * shows as "12.35" plus that suffix.
     */
    public static NavigatorFragment newInstance(double rDistance, int titleColorPrimary, int statusBarHeight) {
        NavigatorFragment fragment = new NavigatorFragment();
        Bundle args = new Bundle();
        args.putDouble("distance", rDistance);
        args.putInt("titleColor", titleColorPrimary);
        args.putInt("statusBarHeight", statusBarHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("NavigatorFragment", "onAttach");
        super.onAttach(context);
        // Casting at attach time makes a host without GuidanceListener fail at once with a clear
        // message, instead of failing later on the first listener call.
        try {
            listener = (GuidanceListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement GuidanceListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.navigator, container, false);

        // Navigator view
        Button go = v.findViewById(R.id.navigator_go);
        go.setOnClickListener(this);
        Button cancel = v.findViewById(R.id.navigator_cancel);
        cancel.setOnClickListener(this);
        LinearLayout prepareRoot = v.findViewById(R.id.navigator_prepare_root);
        FrameLayout hintsRoot = v.findViewById(R.id.navigator_hints_root);
        TextView totalDistance = v.findViewById(R.id.navigator_total_distance);
        TextView hintDistance = v.findViewById(R.id.navigator_next_hint_dist);
        TextView hintText = v.findViewById(R.id.navigator_next_hint_text);
        ProgressBar progressBar = v.findViewById(R.id.navigator_next_hint_loader);

        ImageButton close = v.findViewById(R.id.navigator_close);
        close.setOnClickListener(this);
        Button reload = v.findViewById(R.id.navigator_reload);
        reload.setOnClickListener(this);
        LinearLayout reloadRoot = v.findViewById(R.id.navigator_reload_root);

        LinearLayout navigatorRoot = v.findViewById(R.id.navigator_root);
        ImageView hintIcon = v.findViewById(R.id.navigator_hint_iv);
        TextView infoDistance = v.findViewById(R.id.navigator_info_distance);
        // Every later view update goes through this holder, so it has to exist before restoreState
        // runs on the next line.
        views = new NavigatorViews(go, cancel, prepareRoot, hintsRoot, totalDistance, hintDistance, hintText, progressBar, navigatorRoot, reloadRoot, hintIcon, infoDistance);
        restoreState(savedInstanceState);

        return v;
    }

    /**
     * Called by the host on each fix and by startNavigation. The listener is used before any
     * check, so this must only run while the fragment is attached. A null location, an empty list,
     * or guidance not yet started leaves the views untouched.
     */
    public void onLocationChanged(Location location) {
        lastLocation = location;
        InstructionList instructions = listener.getInstructions();
        if (started && instructions != null && !instructions.isEmpty() && location != null) {
            // A null result means no instruction matched this fix, and the views keep their last
            // values.
            Instruction turnInstruction = instructions.find(location.getLatitude(), location.getLongitude(), 3000);
            if (turnInstruction != null) {
                // This can be -1 when the instruction has no points, and that value then flows
                // into both the hint and the remaining total.
                float distanceToTurn = distanceToTurn(turnInstruction, location);
                double remainingDistance = remainingDistance(turnInstruction, instructions, distanceToTurn);

                LogUtils.debug("NavigatorFragment", "instruction: " + turnInstruction.toString());
                LogUtils.debug("NavigatorFragment", "sign: " + turnInstruction.getSign());
                // When the fix is off route, only navigatorRoot is shown and the hint is not
                // updated, so the previous hint stays on screen.
                if (!listener.isOnRoute(location)) {
                    // off track
                    views.navigatorRoot.setVisibility(View.VISIBLE);
                } else {
                    views.navigatorRoot.setVisibility(View.GONE);
                    String text = turnInstruction.getTurnDescription(new DirectionsLang(getContext()));
                    updateHint(text, distanceToTurn, turnInstruction, remainingDistance);
                }
            }
        }
    }

    /**
     * Walks the list in order and, from the first instruction equal to turnInstruction onward,
     * adds each instruction's distance to distanceToTurn. For example, with distanceToTurn 40, a
     * matched instruction of 200 and one more of 300, the result is 540. If nothing matches,
     * distanceToTurn is returned unchanged.
     */
    private double remainingDistance(Instruction turnInstruction, InstructionList instructions, float distanceToTurn) {
        double remainingDistance = distanceToTurn;
        boolean start = false;
        for (Instruction instr : instructions) {
            if (instr.equals(turnInstruction)) start = true;
            if (start) {
                remainingDistance += instr.getDistance();
            }
        }
        return remainingDistance;
    }

    /**
     * Straight-line distance in metres from the fix to the first point of the instruction, using
     * Location.distanceTo. The provider name "toLocation" is only a label.
     */
    private float distanceToTurn(Instruction instruction, Location location) {
        if (instruction.getPoints().size() > 0) {
            Location turnLocation = new Location("toLocation");
            turnLocation.setLatitude(instruction.getPoints().getLatitude(0));
            turnLocation.setLongitude(instruction.getPoints().getLongitude(0));
            return turnLocation.distanceTo(location);
        }
        // -1 marks an instruction with no points. updateHint treats it as under 75, so such an
        // instruction is spoken at once.
        return -1;
    }

    /**
     * Fills the hint panel (loader hidden, text, distance to turn, total remaining, icon) and then
     * decides whether to speak, based on the distance to the turn.
     */
    private void updateHint(String text, double distance, Instruction turnInstruction, double totalRemainingDistance) {
        views.hintProgress.setVisibility(View.GONE);
        views.hintText.setText(text);
        views.hintDistance.setVisibility(View.VISIBLE);
        views.hintDistance.setText(formatDistance(distance));
        views.infoDistance.setText(formatDistance(totalRemainingDistance));
        views.hintIcon.setImageDrawable(getTurnIcon(turnInstruction.getSign()));
        // Under 75 the instruction is spoken once; a FINISH instruction also calls onGuidanceEnd.
        if (distance < 75) {
            if (!shownHints.contains(turnInstruction)) {
                shownHints.add(turnInstruction);
                listener.onSpeak(text);
                if (turnInstruction.getSign() == Instruction.FINISH) {
                    listener.onGuidanceEnd();
                }
            }
        }
        // The band is exclusive at both ends. A fix at 300 speaks once, while 250 or 350 speaks
        // nothing. A fix that jumps across the whole band between two updates never triggers this
        // warning.
        if (distance > 250 && distance < 350) {
            if (!shownWarnings.contains(turnInstruction)) {
                shownWarnings.add(turnInstruction);
                // Only the Russian locale gets a fixed spoken prefix in front of the text. Every
                // other locale hears the text alone.
                if (Locale.getDefault().getLanguage().equals("ru")) {
                    listener.onSpeak("Через 300 метров " + text);
                } else {
                    listener.onSpeak(text);
                }
            }
        }
    }

    private Drawable getTurnIcon(int sign) {
        switch (sign) {
            // Only the turn signs map to icons; any other sign returns null, which clears the icon.
            case Instruction.TURN_SHARP_LEFT:
                return getResources().getDrawable(R.drawable.sharp_left);
            case Instruction.TURN_LEFT:
                return getResources().getDrawable(R.drawable.left);
            case Instruction.TURN_SLIGHT_LEFT:
                return getResources().getDrawable(R.drawable.slight_left);
            case Instruction.CONTINUE_ON_STREET:
                return getResources().getDrawable(R.drawable.ahead);
            case Instruction.TURN_SLIGHT_RIGHT:
                return getResources().getDrawable(R.drawable.slight_right);
            case Instruction.TURN_RIGHT:
                return getResources().getDrawable(R.drawable.right);
            case Instruction.TURN_SHARP_RIGHT:
                return getResources().getDrawable(R.drawable.sharp_right);
            default:
                return null;
        }
    }

    /**
     * Values above 1000 are shown in kilometres with two decimals, otherwise in whole metres,
     * using the locale's separator. For example, 1534 gives "1.53" plus the km abbreviation,
     * exactly 1000 gives "1000" plus the m abbreviation, and -1 gives "-1" plus the m
     * abbreviation.
     */
    private String formatDistance(double distance) {
        String text;
        if (distance > 1000) {
            text = String.format(Locale.getDefault(), "%.2f %s", distance / 1000, getString(R.string.km_abbr));
        } else {
            text = String.format(Locale.getDefault(), "%.0f %s", distance, getString(R.string.m_abbr));
        }
        return text;
    }

    /**
     * Public and called from onCreateView once views exists. It resets the announcement sets,
     * redraws the prepare panel from the arguments, and then, if the saved state says guidance was
     * running, resumes it.
     */
    public void restoreState(Bundle savedInstanceState) {
        shownHints.clear();
        shownWarnings.clear();
        Bundle args = getArguments();
        if (args != null) {
            //reset view
            double distance = args.getDouble("distance");
            int titleColor = args.getInt("titleColor");
            int statusBarHeight = args.getInt("statusBarHeight");
            LogUtils.debug("NavigatorFragment", "statusBarHeight: " + statusBarHeight);

            views.totalDistance.setText(String.format(Locale.getDefault(), "%.2f %s", distance, getString(R.string.km_abbr)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The cast assumes reloadRoot sits in a CoordinatorLayout. The top margin then
                // pushes the reload panel down by statusBarHeight pixels.
                CoordinatorLayout.LayoutParams reloadParams = (CoordinatorLayout.LayoutParams) views.reloadRoot.getLayoutParams();
                reloadParams.setMargins(0, statusBarHeight, 0, 0);
                views.reloadRoot.setLayoutParams(reloadParams);
            }
            views.hintsRoot.setBackgroundColor(titleColor);
        }
        // On first creation savedInstanceState is null, so started keeps its false default and the
        // prepare panel stays visible.
        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("isStarted");
            if (started) {
                startNavigation();
            }
        }
    }

    private void showNavigatingView() {
        views.prepareRoot.setVisibility(View.GONE);
        views.hintsRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Runs one update right away with the listener's current location, so a hint appears without
     * waiting for the next fix. A null location skips that update.
     */
    private void startNavigation() {
        showNavigatingView();
        onLocationChanged(listener.getLocation());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.navigator_go) {
            started = true;
            startNavigation();
        } else if (id == R.id.navigator_close || id == R.id.navigator_cancel) {
            // Closing or cancelling unmutes speech before ending guidance.
            listener.setMuted(false);
            listener.onGuidanceEnd();
        } else if (id == R.id.navigator_reload) {
            // A reload needs at least one recorded fix. It ends the current guidance, switches to
            // the user's location as the start and asks the host to rebuild the route.
            if (lastLocation != null) {
                listener.onGuidanceEnd();
                listener.useMyLocation(true);
                listener.rebuildRoute();
            } else {
                Toast.makeText(getContext(), "Error. Location is empty.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only the started flag is written. The announcement sets and lastLocation are rebuilt after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.debug("NavigatorFragment", "onSaveInstanceState");
        outState.putBoolean("isStarted", started);
    }

}
