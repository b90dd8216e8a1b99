/*
 * Stand-in for Google Mobile Ads (not served by any registry here): called when a
 * rewarded ad has been watched.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
