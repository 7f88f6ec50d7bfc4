// Stand-in for play-services-tasks' OnCompleteListener (not served here): the callback a Task
// runs on the main thread once it is complete.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
