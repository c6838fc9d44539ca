/*
 * Carries a puzzle between screens as a Parcelable. The six string fields are written and read
 * back in one fixed order, and CREATOR rebuilds an instance from a parcel or makes an array of the
 * size the framework asks for.
 */
package com.dorvinex.common.puzzles;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A puzzle: its start position, texts, the solution (SAN with move numbers) and the video id.
 */
public class PuzzleVO implements Parcelable {
    public String id, fen, title, description, solution, videoId;

    public PuzzleVO() {
    }

    /**
     * Reads the strings in the same order writeToParcel writes them; changing either order alone
     * would put values into the wrong fields.
     */
    protected PuzzleVO(Parcel in) {
        id = in.readString();
        fen = in.readString();
        title = in.readString();
        description = in.readString();
        solution = in.readString();
        videoId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(fen);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(solution);
        dest.writeString(videoId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PuzzleVO> CREATOR = new Creator<PuzzleVO>() {
        @Override
        public PuzzleVO createFromParcel(Parcel in) {
            return new PuzzleVO(in);
        }

        @Override
        public PuzzleVO[] newArray(int size) {
            return new PuzzleVO[size];
        }
    };
}
