/*
 * An OnCompleteListener with no state that passes the finished Task to AH.onReviewFlowCompleted.
 */
package com.solvelin.appsupport.helper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final /* synthetic */ class AH$$ExternalSyntheticLambda11 implements OnCompleteListener {
    @Override
    public final void onComplete(Task task) {
        AH.onReviewFlowCompleted(task);
    }
}
