/*
 * Inflates dialog_game_rewards_web and keeps btnLogout, clLoading, ivLoading and webView as
 * fields, so callers skip repeated findViewById lookups. The layout's root must be a FrameLayout
 * or the cast in inflate throws ClassCastException, while a missing id leaves its field null
 * instead of failing.
 */
package com.galravex.campaign.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galravex.campaign.R;

/**
 * dialog_game_rewards_web 的视图绑定（按 view binding 生成的形式手写）
 */
public final class DialogGameRewardsWebBinding {
    private final FrameLayout rootView;

    public final Button btnLogout;

    public final LinearLayout clLoading;

    public final ImageView ivLoading;

    public final WebView webView;

    private DialogGameRewardsWebBinding(FrameLayout rootView, Button btnLogout, LinearLayout clLoading,
                                        ImageView ivLoading, WebView webView) {
        this.rootView = rootView;
        this.btnLogout = btnLogout;
        this.clLoading = clLoading;
        this.ivLoading = ivLoading;
        this.webView = webView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static DialogGameRewardsWebBinding inflate(LayoutInflater inflater) {
        // With no parent and attachToRoot false the root comes back detached for the caller to use
        // as content view, and the root's XML layout params are not applied.
        View root = inflater.inflate(R.layout.dialog_game_rewards_web, null, false);
        return new DialogGameRewardsWebBinding((FrameLayout) root, root.findViewById(R.id.btn_logout),
                root.findViewById(R.id.cl_loading), root.findViewById(R.id.iv_loading), root.findViewById(R.id.webView));
    }
}
