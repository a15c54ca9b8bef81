/*
 * Shows the host side of the SDK: init once in onCreate, open the rewards dialog on demand, print
 * each page callback, and release in onDestroy.
 */
package com.galravex.campaign.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.galravex.campaign.ClaimGameRewardsManager
import com.galravex.campaign.callback.IClaimGameRewardsCallback

/**
 * The host's part of the example, as a game writes it: it starts the SDK with its key and ids,
 * opens the rewards page and answers the page's callbacks.
 */
class ExampleActivity : Activity(), IClaimGameRewardsCallback {
    companion object {
        const val KEY = "example-game-key"
        const val GAME_ID = "game-42"
        const val USER_ID = "player-7"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init fetches the page address ahead of time, so the dialog can open without another
        // request.
        ClaimGameRewardsManager.init(this, KEY, GAME_ID, USER_ID)
    }

    /** The player taps the rewards button. */
    fun openRewards() {
        ClaimGameRewardsManager.showClaimGameRewardsDialog(
            this, USER_ID, GAME_ID, "Example Game", "server-1", "role-3", "Hero", 1, 2, 0, 0, this
        )
    }

    override fun onClose() {
        println("game: onClose")
    }

    override fun onShowTitle(myTitleState: String, othersTitleState: String) {
        println("game: onShowTitle($myTitleState, $othersTitleState)")
    }

    override fun onGetGiftResource(giftId: String) {
        println("game: onGetGiftResource($giftId), answering with setPropResource")
        // An 8 by 8 yellow bitmap and a plist naming the gift go back to the open page through
        // setPropResource.
        val prop = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        ClaimGameRewardsManager.setPropResource(giftId, prop, "<plist>$giftId</plist>")
    }

    override fun onDestroy() {
        // Releasing first dismisses the dialog and stops callbacks into this finishing activity.
        ClaimGameRewardsManager.release()
        super.onDestroy()
    }
}
