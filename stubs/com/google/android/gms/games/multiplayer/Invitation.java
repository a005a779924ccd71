// Stand-in for an invitation to a real-time room of the game service, which is not served here.
// Parcelable, so it travels in Bundles and Intents.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable {
    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel source) {
            return new Invitation(source.readString());
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };

    private final String invitationId;

    public Invitation(String invitationId) {
        this.invitationId = invitationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getInvitationId() {
        return invitationId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invitationId);
    }
}
