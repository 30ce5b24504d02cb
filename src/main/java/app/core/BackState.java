package app.core;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Whether a back press can be handled inside the app. The listener is told when that changes;
 * cancellables are the registrations that cancel() removes.
 */
public final class BackState {
    public boolean canGoBack;
    public Function0<Unit> listener;
    public final ArrayList<Object> cancellables = new ArrayList<>();

    public void onCancelled() {
        canGoBack = false;
    }
}
