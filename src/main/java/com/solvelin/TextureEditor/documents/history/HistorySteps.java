package com.solvelin.TextureEditor.documents.history;

import java.util.ArrayList;

/** The steps of a {@link DocumentHistory}, oldest first */
public class HistorySteps extends ArrayList<HistoryStep> {

    private static final long serialVersionUID = 2316840723614920187L;

    /** @return the position of the newest awake step before pos (step 0 is never put to sleep) */
    public int getNewestAwakePosBefore(int pos) {
        for (int i = pos - 1; i > 0; i--)
            if (get(i).isAwake())
                return i;
        return 0;
    }
}
