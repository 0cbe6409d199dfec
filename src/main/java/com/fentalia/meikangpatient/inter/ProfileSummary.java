/*
 * Profile for display: avatar URL or resource id, name, description, identifier, and a click
 * action.
 */
package com.fentalia.meikangpatient.inter;

import android.content.Context;

public interface ProfileSummary {
    String getAvatarUrl();

    int getAvatarRes();

    String getName();

    String getDescription();

    String getIdentify();

    void onClick(Context context);
}
