/*
 * An OnCompleteListener that keeps the ReviewManager and Activity given at construction and, when
 * the Task finishes, passes both together with the Task to AH.startReviewFlow.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;

public final /* synthetic */ class AH$$ExternalSyntheticLambda10 implements OnCompleteListener {
    public final /* synthetic */ ReviewManager f$0;
    public final /* synthetic */ Activity f$1;

    public /* synthetic */ AH$$ExternalSyntheticLambda10(ReviewManager reviewManager, Activity activity) {
        this.f$0 = reviewManager;
        this.f$1 = activity;
    }

    @Override
    public final void onComplete(Task task) {
        AH.startReviewFlow(this.f$0, this.f$1, task);
    }
}
