/*
 * Gives the Cast framework the options it starts sessions with. The receiver application id is
 * read from the cast_app_id string resource of the given context.
 */
package ericsson.tv.cloud.client.android.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.tangerineglobal.start.tv.R;

import java.util.List;

/**
 * Named in the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data: CastContext reads the receiver
 * application id from here.
 */
public class CastOptionsProvider implements OptionsProvider
{
    @Override
    public CastOptions getCastOptions(Context context)
    {
        // The receiver id is the only option set here, so every other option keeps the builder's
        // default.
        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.cast_app_id))
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context)
    {
        // No session providers are offered beyond the ones the Cast framework brings itself.
        return null;
    }
}
