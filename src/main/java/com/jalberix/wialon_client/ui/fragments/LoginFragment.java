/*
 * Lists the device accounts of the app's account type, plus a footer row for adding one, and signs
 * in through LoginActivity with the account tapped. The row that shows a progress indicator is
 * held in mProgressPosition, which is seeded from the arguments and changed by showProgress. Rows
 * read it whenever the adapter redraws. A failed login clears the progress, and a tap on the
 * footer goes to LoginActivity.addAccount instead.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.wialon.remote.handlers.ResponseHandler;

/**
 * The app's accounts; a tap signs in with that account, with progress on its row. A last row adds one.
 */
public class LoginFragment extends BaseFragment {
    /**
     * Null until onCreateView, which is why showProgress checks it.
     */
    private ArrayAdapter<String> mAdapter;
    // the row showing progress, -1 for none
    private int mProgressPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read here, not in onCreateView, so a showProgress before the view exists is kept
        mProgressPosition = getArguments().getInt("force_account_progress", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The click handler indexes this same array, so rows and accounts stay in step.
        final Account[] accounts = AccountManager.get(getActivity())
                .getAccountsByType(getString(R.string.wialon_account_type));
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_account,
                R.id.account_name, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills in the name. The progress view is set on every bind because
                // rows are reused.
                View row = super.getView(position, convertView, parent);
                row.findViewById(R.id.account_progress).setVisibility(
                        position == mProgressPosition ? View.VISIBLE : View.GONE);
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.accounts_list);
        // the last row adds an account, as the add_account button does when no list is shown
        View addRow = inflater.inflate(R.layout.item_account, list, false);
        ((TextView) addRow.findViewById(R.id.account_name)).setText(R.string.add_account);
        // The footer is added before setAdapter, which older ListView versions require for
        // footers.
        list.addFooterView(addRow);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // With no header views the footer sits at position accounts.length, one past the
                // last account, which is position 0 when there are no accounts.
                if (position == accounts.length) {
                    ((LoginActivity) getActivity()).addAccount(row);
                    return;
                }
                // Progress shows on the tapped row before the request goes out, and only a failure
                // clears it here.
                showProgress(position);
                ((LoginActivity) getActivity()).login(accounts[position], new ResponseHandler() {
                    @Override
                    public void onFailure(int errorCode, Throwable throwableError) {
                        // The base handler runs first. removeProgress then goes through
                        // runOnUiThread because it redraws the list.
                        super.onFailure(errorCode, throwableError);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                removeProgress();
                            }
                        });
                    }
                });
            }
        });
        return view;
    }

    public void showProgress(int position) {
        // The position is kept in the field either way, and rows read it on their next draw.
        mProgressPosition = position;
        // the view may not be made yet when LoginActivity asks right after adding us
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void removeProgress() {
        // -1 matches no row, so every progress view hides.
        showProgress(-1);
    }
}
