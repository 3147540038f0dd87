/*
 * Shows fee records in a RecyclerView. The view is built in code, and loadFees fetches a JSON
 * array from the fees_url string on a worker thread. Gson parses that array into TempFee pairs,
 * which reach the adapter on the main thread. The static flagRefreshStatus lets other code ask for
 * one more load the next time the fragment resumes.
 */
package com.cyvaren.app.parent.menu.items.fee;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvaren.app.R;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Arrays;

public class FeesStatusFragment extends Fragment {

    /** Set after a receipt download; the list reloads when the screen resumes. */
    public static boolean flagRefreshStatus;

    private FeesStatusAdapter adapter;

    /**
     * One element of the JSON array; Gson fills feeResponse and studentFee from keys with exactly
     * those names.
     */
    static class TempFee {
        FeeResponse feeResponse;
        StudentFee studentFee;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FeesStatusAdapter(getActivity(), null);
        list.setAdapter(adapter);
        loadFees();
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (flagRefreshStatus) {
            // The flag is cleared before loading, so one request gives exactly one reload.
            flagRefreshStatus = false;
            loadFees();
        }
    }

    /** Fetches the fee records off the main thread and hands them to the adapter. */
    private void loadFees() {
        // Taken on the main thread while the fragment is attached; the worker lambdas use this
        // reference instead of calling getActivity later.
        Activity activity = getActivity();
        String url = getString(R.string.fees_url);
        new Thread(() -> {
            try (Reader reader = new InputStreamReader(new URL(url).openStream())) {
                TempFee[] fees = new Gson().fromJson(reader, TempFee[].class);
                activity.runOnUiThread(() -> adapter.setData(Arrays.asList(fees)));
            } catch (Exception e) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "Fail to load fees", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
