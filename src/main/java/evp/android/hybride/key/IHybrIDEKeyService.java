/*
 * Exposes one cross-process call that sends a mail string and gets a string back, using Android's
 * Binder. Stub is the receiving side: subclasses implement request, and onTransact unpacks
 * incoming calls and writes the results back. Proxy is the calling side: it writes each call into
 * a Parcel and sends it to the remote binder. The two sides must read and write their fields in
 * the same order.
 */
package evp.android.hybride.key;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHybrIDEKeyService extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IHybrIDEKeyService
	{
		private static final String DESCRIPTOR = "evp.android.hybride.key.IHybrIDEKeyService";

		static final int TRANSACTION_request = IBinder.FIRST_CALL_TRANSACTION + 0;

		/** 
		 * Construct the stub at attach it to the interface. 
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an evp.android.hybride.key.IHybrIDEKeyService interface,
		 * generating a proxy if needed.
		 */
		public static IHybrIDEKeyService asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// In the same process this returns the Stub itself, so calls skip parceling; otherwise
			// a Proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IHybrIDEKeyService)))
			{
				return ((IHybrIDEKeyService) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			String result;
			
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					result = DESCRIPTOR;
					
				} break;
				
				case TRANSACTION_request:
				{
					// Checks the token from Proxy's writeInterfaceToken; the reads must follow the
					// Proxy's write order of token, then mail.
					data.enforceInterface(DESCRIPTOR);
					String mail = data.readString();
					result = request(mail);
					reply.writeNoException();
					
				} break;
				
				default:
					return super.onTransact(code, data, reply, flags);
			}
			
			// Both handled cases end here. The request reply has the no-exception header before
			// the string, which Proxy consumes with readException before readString.
			reply.writeString(result);
			return true;
		}

		private static class Proxy implements IHybrIDEKeyService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			public String request(String mail) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mail);
					this.mRemote.transact(Stub.TRANSACTION_request, data, reply, 0);
					reply.readException();
					return reply.readString();
				}
				finally
				{
					// Recycling happens in finally, so both parcels go back to the pool even when
					// transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public String request(String mail) throws RemoteException;
}
