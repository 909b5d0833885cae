/*
 * Wraps a subclass's content in a frame with a header container: onCreateView inflates the frame,
 * asks setContent for the content and then builds the header from the arguments. The header is
 * rebuilt at creation and again each time the fragment is unhidden, reading "key_header_type" and
 * "header_title_text" afresh. A "delayed_content_show" argument keeps the content invisible until
 * showContent clears the flag in both the view and the arguments.
 */
package com.jalberix.wialon_client.ui.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.utils.PushUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

/**
 * A header over the content that setContent returns. The header type and title come from the
 * arguments, which MainActivity and the menu change on reused fragments, so the header is built
 * again whenever the fragment is shown.
 */
public abstract class BaseHeaderFragment extends BaseFragment {

    public enum HeaderType {MENU_TITLE_MAP, BACK_TITLE}

    private ViewGroup mHeaderContainer;
    private View mContentView;

    protected abstract View setContent(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_base_header, container, false);
        mHeaderContainer = (ViewGroup) rootView.findViewById(R.id.header_container);
        ViewGroup contentContainer = (ViewGroup) rootView.findViewById(R.id.header_content);
        // setContent runs before initHeader, so during it the header container exists but holds no
        // title view yet.
        mContentView = setContent(inflater, contentContainer);
        contentContainer.addView(mContentView);
        // While the menu closes, MainActivity holds the content back until showContent.
        if (getArguments() != null && getArguments().getBoolean("delayed_content_show", false)) {
            mContentView.setVisibility(View.INVISIBLE);
        }
        initHeader(inflater);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mHeaderContainer != null) {
            initHeader(LayoutInflater.from(mHeaderContainer.getContext()));
        }
    }

    private void initHeader(LayoutInflater inflater) {
        // Emptied first so that rebuilding on unhide replaces the old header instead of stacking a
        // second one.
        mHeaderContainer.removeAllViews();
        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the whole container.
        View header = inflater.inflate(getHeaderType() == HeaderType.BACK_TITLE
                ? R.layout.header_back_title : R.layout.header_menu_title_map, mHeaderContainer, true);
        if (getHeaderType() == HeaderType.BACK_TITLE) {
            header.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            User user = Session.getInstance().getCurrUser();
            // With no current user the count is 0, which hides the indicator.
            int count = user == null ? 0 : NotificationsDbHelper.getInstance(getActivity())
                    .getUnreadNotificationsCount(PushUtils.getCurrentServerHashCode(), user.getId());
            header.findViewById(R.id.notifications_indicator).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        }
        if (getArguments() != null) {
            // An absent key gives a null title, which leaves the title text empty.
            setHeaderTitle(getArguments().getString("header_title_text"));
        }
    }

    private HeaderType getHeaderType() {
        String type = getArguments() != null ? getArguments().getString("key_header_type") : null;
        // A missing type means MENU_TITLE_MAP; a stored string must match an enum name exactly, or
        // valueOf throws IllegalArgumentException.
        return type == null ? HeaderType.MENU_TITLE_MAP : HeaderType.valueOf(type);
    }

    public boolean hasBackButton() {
        return getHeaderType() == HeaderType.BACK_TITLE;
    }

    public void showContent() {
        if (getArguments() != null) {
            // Clearing the argument too keeps a view built again later from starting hidden.
            getArguments().putBoolean("delayed_content_show", false);
        }
        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works only after initHeader has inflated a header, since the title view lives in that
     * layout.
     */
    protected void setHeaderTitle(String title) {
        ((TextView) mHeaderContainer.findViewById(R.id.header_title)).setText(title);
    }

    protected View getHeaderView() {
        return mHeaderContainer;
    }
}
