/*
 * STAND-IN for the key service of another app (IHybrIDEKeyService), a licence-key server that
 * cannot be had here. It always refuses: every request answers an empty string.
 */
package standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.robolectric.Robolectric;

import evp.android.hybride.key.IHybrIDEKeyService;

import static org.robolectric.Shadows.shadowOf;

public class KeyServiceStandIn extends Service
{
	private final IHybrIDEKeyService.Stub binder = new IHybrIDEKeyService.Stub()
	{
		@Override
		public String request(String mail)
		{
			return "";
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/** Makes the key service's action, as Game binds it, resolve and connect to this stand-in. */
	public static void register(Application application) throws PackageManager.NameNotFoundException
	{
		String action = IHybrIDEKeyService.class.getName();
		ComponentName name = new ComponentName(application, KeyServiceStandIn.class);
		shadowOf(application.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(application.getPackageManager()).addIntentFilterForService(name, new IntentFilter(action));

		Intent intent = new Intent(action).setPackage(application.getPackageName());
		IBinder service = Robolectric.setupService(KeyServiceStandIn.class).onBind(intent);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, name, service);
	}
}
