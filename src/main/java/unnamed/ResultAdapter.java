/*
 * Ties a base API call to ApiConstants.API and the given client, casting each delivered result to
 * ApiResult before passing it to the base class's h.
 */
package unnamed;

public abstract class ResultAdapter extends com.google.android.gms.common.api.internal.a {
    public ResultAdapter(ApiClient apiClient) {
        super(ApiConstants.API, apiClient);
    }

    @Override
    public final void a(Object result) {
        ApiResult apiResult = (ApiResult) result;
        super.h(apiResult);
    }
}
