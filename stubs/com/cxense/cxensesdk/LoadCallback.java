// Stand-in for the Cxense SDK (com.cxense.cxensesdk, analytics and recommendations), which no registry serves.
package com.cxense.cxensesdk;

public interface LoadCallback<T> {
    void onSuccess(T data);

    void onError(Throwable throwable);
}
