/*
 * Sends AccountManager calls for an account type that one of the app's services declares to that
 * service's IAccountAuthenticator binder. Each call builds a Request, which is both the response
 * the authenticator answers and the future the caller holds. bind creates the service through
 * Robolectric on the main thread. When the answer comes, the request's finish posts the caller's
 * callback and tears the service down. Calls into the authenticator run under the system uid with
 * ACCOUNT_MANAGER granted, so checks on the calling uid see the system.
 */
package com.galveto.yellow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinder.CallingIdentity;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part that Robolectric 4.18.1 leaves out: AccountManager handing requests to the
 * authenticator an app registers (a service with the action android.accounts.AccountAuthenticator
 * whose xml meta-data names the account type). As the system does, addAccount, getAuthToken when
 * no token is cached, and removeAccount bind that service for the request and unbind it once the
 * request is answered. An answer with an intent is started when the caller gave an activity, else
 * handed back; a token it returns is cached for the account; an error reaches the caller as an
 * AuthenticatorException. A removal asks the authenticator whether it is allowed, then removes the
 * account and tells the listeners. Account types no app registers keep Robolectric's behaviour.
 * Registered for every run in robolectric.properties.
 */
@Implements(AccountManager.class)
public class ShadowAccountManagerAuthenticator extends ShadowAccountManager {

    /**
     * Caches registered's answer for each account type, null included, so the package manager and
     * the meta-data are read once per type.
     */
    private final Map<String, ServiceInfo> registrations = new HashMap<>();

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // An account type with no registered service goes to Robolectric's own bookkeeping
        // unchanged.
        if (registered(accountType) == null) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity,
                    callback, handler);
        }
        // The options are copied into a new bundle, so the caller's bundle is never the one sent
        // to the authenticator; null options become an empty bundle.
        Bundle options = new Bundle();
        if (addAccountOptions != null) {
            options.putAll(addAccountOptions);
        }
        // No account is given, so onResult caches no token here, and the authenticator's bundle
        // goes to the caller as it is.
        Request<Bundle> request = new Request<>(null, null, activity, callback, handler, bundle -> bundle);
        // A RemoteException from the authenticator becomes an error on the request. An
        // IllegalStateException from bind is not caught and goes on to the caller.
        asSystem(request, () -> bind(request, accountType).addAccount(request, accountType, authTokenType,
                requiredFeatures, options));
        return request;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (registered(account.type) == null) {
            return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
        }
        return requestAuthToken(account, authTokenType, options, activity, callback, handler);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (registered(account.type) == null) {
            return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        }
        // This form takes no activity, so an intent in the answer is handed back to the caller
        // rather than started.
        return requestAuthToken(account, authTokenType, options, null, callback, handler);
    }

    /**
     * Robolectric's form of this method declares no checked exceptions: where the framework throws
     * for a failed request, this answers null (the app's callers take both as "no token").
     */
    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        if (registered(account.type) == null) {
            return super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        }
        try {
            // The wait has no practical limit here. On the main thread it throws
            // IllegalStateException unless the answer is already in, for example a cached token.
            Bundle result = requestAuthToken(account, authTokenType, null, null, null, null).getResult();
            // An answer that carries only an intent has no token key, so this returns null for it.
            return result == null ? null : result.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException | AuthenticatorException e) {
            return null;
        }
    }

    @Implementation
    protected AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
            Handler handler) {
        if (registered(account.type) == null) {
            return super.removeAccount(account, callback, handler);
        }
        // The answer is true only if the authenticator allowed the removal and
        // removeAccountExplicitly then succeeded. The removal itself runs inside onResult, on
        // whichever thread the authenticator answers from.
        Request<Boolean> request = new Request<>(null, null, null, callback, handler,
                bundle -> bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT) && removeAccountExplicitly(account));
        asSystem(request, () -> bind(request, account.type).getAccountRemovalAllowed(request, account));
        return request;
    }

    /** A cached token is answered at once, as the system does; else the authenticator is asked. */
    private Request<Bundle> requestAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Request<Bundle> request = new Request<>(account, authTokenType, activity, callback, handler, bundle -> bundle);
        // onResult fills this cache through setAuthToken, so a second request for the same account
        // and token type skips the authenticator.
        String cached = peekAuthToken(account, authTokenType);
        if (!TextUtils.isEmpty(cached)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, cached);
            // Finishes at once, so the future is already done when it is returned and getResult
            // does not block, even on the main thread.
            request.onResult(result);
            return request;
        }
        asSystem(request, () -> bind(request, account.type).getAuthToken(request, account, authTokenType,
                options == null ? new Bundle() : options));
        return request;
    }

    /** A call the system makes to an app's service. */
    interface SystemCall {
        void call() throws RemoteException;
    }

    /** Calls the authenticator as the system does: from the system's uid, which holds ACCOUNT_MANAGER. */
    private static void asSystem(Request<?> request, SystemCall call) {
        // The grant is repeated on every call, so the permission is in place for the system uid
        // even in a fresh test application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Process.myPid(), Process.SYSTEM_UID,
                Manifest.permission.ACCOUNT_MANAGER);
        try {
            asSystem(call);
        } catch (RemoteException e) {
            // Only RemoteException is turned into an error answer for the caller.
            request.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
        }
    }

    /** Makes the call from the system's uid, as the system's binder calls come. */
    static void asSystem(SystemCall call) throws RemoteException {
        // Saves the identity the thread had before. The finally block restores it even when the
        // call throws, so later code on this thread sees its own uid again.
        CallingIdentity caller = ShadowBinder.setCallingIdentityForCurrentThread(CallingIdentity.newBuilder()
                .setPid(Process.myPid()).setUid(Process.SYSTEM_UID).setUserHandle(UserHandle.SYSTEM).build());
        try {
            call.call();
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(caller);
        }
    }

    /** The service the app registers as authenticator for the account type, or null. */
    private synchronized ServiceInfo registered(String accountType) {
        // containsKey is used rather than a null check, so a type found to have no authenticator
        // stays cached as null instead of being searched again.
        if (!registrations.containsKey(accountType)) {
            Context context = RuntimeEnvironment.getApplication();
            // Only services in this app's own package are considered.
            Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
            ServiceInfo found = null;
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
                // found == null keeps the first service that declares the type, though the loop
                // still reads the meta-data of the services after it.
                if (found == null && accountType.equals(metaDataAttribute(context, info,
                        AccountManager.AUTHENTICATOR_META_DATA_NAME, AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME,
                        "accountType"))) {
                    found = info.serviceInfo;
                }
            }
            registrations.put(accountType, found);
        }
        return registrations.get(accountType);
    }

    /**
     * Binds the registered authenticator's service for the request, on the main thread (a caller
     * on another thread waits for it, as for the system's binding); the request unbinds it once
     * answered.
     */
    private IAccountAuthenticator bind(Request<?> request, String accountType) {
        // Off the main thread, this same method is posted to the main looper and its result
        // awaited; there, the posted task takes the main-thread branch below.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            FutureTask<IAccountAuthenticator> binding = new FutureTask<>(() -> bind(request, accountType));
            new Handler(Looper.getMainLooper()).post(binding);
            try {
                // Bounded, so a caller left over from a finished test does not wait for good.
                return binding.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // A timeout, an interrupt or a failure on the main thread reaches the caller as
                // IllegalStateException, which asSystem does not catch.
                throw new IllegalStateException(e);
            }
        }
        try {
            Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
            request.service = Robolectric.buildService(
                    Class.forName(registered(accountType).name).asSubclass(Service.class), intent).create();
            // asInterface on a binder from the same process returns the service's own stub, so
            // calls on it run directly on this thread.
            return IAccountAuthenticator.Stub.asInterface(request.service.get().onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The android: attribute of the tag in the service's xml meta-data, or null. */
    static String metaDataAttribute(Context context, ResolveInfo info, String metaData, String tag, String attribute) {
        // loadXmlMetaData gives null when the service has no such meta-data. The loop then starts
        // at END_DOCUMENT and the method returns null without parsing.
        try (XmlResourceParser parser = info.serviceInfo.loadXmlMetaData(context.getPackageManager(), metaData)) {
            for (int event = parser == null ? XmlPullParser.END_DOCUMENT : parser.getEventType();
                    event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only the first tag with this name is read. Its attribute is looked up in the
                // android namespace, so an attribute without that prefix gives null.
                if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
                    return parser.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
                }
            }
            return null;
        } catch (Exception e) {
            // A meta-data file that cannot be parsed fails the calling request rather than making
            // its service look unregistered.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One request to an authenticator: the response it answers, the bound service, and the
     * caller's future, whose result the answer's bundle gives.
     */
    private class Request<T> extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<T> {
        /**
         * account and authTokenType are set only for token requests; onResult uses them to cache a
         * token the authenticator returns.
         */
        private final Account account;
        private final String authTokenType;
        private final Activity activity;
        private final AccountManagerCallback<T> callback;
        private final Handler handler;
        private final Function<Bundle, T> answer;
        /**
         * finish counts this down once; it serves as the done flag and is what getResult waits on.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set by bind before the authenticator is called, so finish can unbind the service. It
         * stays null for a request answered from the token cache.
         */
        private ServiceController<? extends Service> service;
        /**
         * result and error are written under finish's lock before the latch drops, and countDown
         * makes them visible to every thread that awaits it.
         */
        private T result;
        private AuthenticatorException error;

        Request(Account account, String authTokenType, Activity activity, AccountManagerCallback<T> callback,
                Handler handler, Function<Bundle, T> answer) {
            this.account = account;
            this.authTokenType = authTokenType;
            this.activity = activity;
            this.callback = callback;
            this.handler = handler;
            this.answer = answer;
        }

        @Override
        public void onResult(Bundle bundle) {
            // A null bundle, or one without an intent, gives null here.
            Intent intent = bundle == null ? null : (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
            // Without an activity, the bundle that carries the intent is passed on as the answer,
            // so the caller can start the intent itself.
            if (intent != null && activity != null) {
                // The answer comes later, through the response the intent carries.
                activity.startActivity(intent);
                return;
            }
            // Only a non-empty token is cached.
            if (account != null && bundle != null && !TextUtils.isEmpty(bundle.getString(AccountManager.KEY_AUTHTOKEN))) {
                setAuthToken(account, authTokenType, bundle.getString(AccountManager.KEY_AUTHTOKEN));
            }
            // A null bundle is answered with an AuthenticatorException. A non-null bundle goes
            // through answer: for a removal, that yields the allowed flag combined with the
            // outcome of the removal.
            finish(bundle == null ? null : answer.apply(bundle),
                    bundle == null ? new AuthenticatorException("null bundle returned") : null);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            finish(null, new AuthenticatorException(code + ": " + message));
        }

        /** Only the first answer reaches the caller; a later one has no one left to go to. */
        private synchronized void finish(T answered, AuthenticatorException exception) {
            // The check runs under the lock, so two answers arriving at the same time cannot both
            // pass it.
            if (done.getCount() == 0) {
                return;
            }
            result = answered;
            error = exception;
            done.countDown();
            // The callback is posted to the caller's handler, or to the main looper when the
            // caller gave none.
            Handler main = new Handler(Looper.getMainLooper());
            if (callback != null) {
                (handler != null ? handler : main).post(() -> callback.run(this));
            }
            if (service != null) {
                // Unbinding and destroying are posted to the main thread, where bind created the
                // service, rather than run on the thread that answered.
                main.post(() -> service.unbind().destroy());
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported: it always reports false and the request keeps running.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public T getResult() throws OperationCanceledException, AuthenticatorException {
            // A limit of Long.MAX_VALUE milliseconds makes this wait unbounded in practice.
            return getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }

        @Override
        public T getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            // Waiting on the main thread would block the looper that bind and the posted callbacks
            // need, so that case throws unless the answer is already in.
            if (!isDone() && Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("calling this from your main thread can lead to deadlock");
            }
            try {
                // A timeout and an interrupt both reach the caller as OperationCanceledException.
                if (!done.await(timeout, unit)) {
                    throw new OperationCanceledException("timed out");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            // The stored error is thrown again to every caller of getResult; result is null in
            // that case.
            if (error != null) {
                throw error;
            }
            return result;
        }
    }
}
