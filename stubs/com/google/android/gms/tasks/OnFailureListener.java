// Stand-in for play-services-tasks' OnFailureListener (not served here): the callback a Task
// runs on the main thread when it failed.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
