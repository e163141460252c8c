/*
 * Tracks DJI SDK registration and aircraft connection as one immutable State snapshot, which
 * publish replaces and pushes to listeners. startRegistration sets a guard flag, publishes
 * Registering and calls registerApp. The SDK callback later publishes Success and starts the
 * product connection, or publishes Failed and clears the flag. Product connect, change and
 * disconnect events update the name and connected fields. The accessors read the current product
 * from DJISDKManager on each call. Battery charge is kept apart in batteryPercent, through a
 * callback hooked whenever a product connects or changes.
 */
package com.cytevan.dronemapper.dji

import android.content.Context
import android.util.Log
import dji.common.error.DJIError
import dji.common.error.DJISDKError
import dji.sdk.base.BaseComponent
import dji.sdk.base.BaseProduct
import dji.sdk.camera.Camera
import dji.sdk.flightcontroller.FlightController
import dji.sdk.gimbal.Gimbal
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKInitEvent
import dji.sdk.sdkmanager.DJISDKManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Central holder for the DJI SDK registration and connection state.
 *
 * Registered [Listener]s receive the current [State] on subscription and
 * every subsequent change.
 */
object DjiKit {

    /**
     * Failed is the state that lets startRegistration run again.
     */
    enum class Registration { Idle, Registering, Success, Failed }

    /**
     * Each update copies the current snapshot and changes only some fields, so a field that is not
     * named keeps its last value; for example, a disconnect leaves registration at Success.
     */
    data class State(
        val registration: Registration = Registration.Idle,
        val message: String = "SDK not registered",
        val productName: String? = null,
        val connected: Boolean = false
    )

    /**
     * Volatile so that a snapshot written on an SDK callback thread is seen by other threads; only
     * publish assigns it.
     */
    @Volatile
    var state: State = State()
        private set

    fun interface Listener {
        fun onState(state: State)
    }

    /**
     * A copy-on-write list lets publish iterate while listeners are added or removed; a listener
     * added twice is called twice per change.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /** Last battery percentage reported by the aircraft (-1 = unknown). */
    @Volatile
    var batteryPercent: Int = -1
        private set

    fun addListener(listener: Listener) {
        listeners += listener
        // The new listener gets the current snapshot at once instead of waiting for the next
        // change.
        listener.onState(state)
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    /**
     * Null when there is no product or when the product is not an Aircraft, so every accessor
     * below is also null in those cases.
     */
    fun aircraft(): Aircraft? = DJISDKManager.getInstance().product as? Aircraft

    fun flightController(): FlightController? = aircraft()?.flightController

    fun camera(): Camera? = aircraft()?.camera

    fun gimbal(): Gimbal? = aircraft()?.gimbal

    /**
     * False both when no aircraft is attached and when the aircraft reports that it is
     * disconnected.
     */
    fun isConnected(): Boolean = aircraft()?.isConnected == true

    /**
     * Attach a battery state callback to the aircraft's battery component so
     * [batteryPercent] tracks the remaining charge.
     */
    internal fun hookBattery() {
        // Returns quietly when there is no aircraft or battery; because connect and change events
        // call this again, a new battery component also gets the callback.
        val battery = aircraft()?.battery ?: return
        battery.setStateCallback { state -> batteryPercent = state.chargeRemainingInPercent }
    }

    /**
     * Register with the DJI SDK once. A failure is published as a Failed
     * state and allows registration to be attempted again.
     */
    fun startRegistration(context: Context) {
        // A failure, thrown or reported through onRegister, clears this flag so a later call tries
        // again; while registering or registered, calls return early.
        if (registered) return
        // The flag is set before the SDK is called, so a second call made while registration is
        // pending returns early.
        registered = true

        publish(state.copy(registration = Registration.Registering, message = "Registering with DJI…"))

        try {
            registerWithDji(context)
        } catch (t: Throwable) {
            registered = false
            Log.e(TAG, "DJI SDK registration threw", t)
            publish(
                state.copy(
                    registration = Registration.Failed,
                    message = "DJI SDK failed to start: ${t.message ?: t.javaClass.simpleName}"
                )
            )
        }
    }

    /** Publish a failure to start the DJI SDK. */
    fun reportInitFailure(error: Throwable) {
        // Unlike failures inside startRegistration, this leaves the registered flag as it is, so
        // whether a retry is allowed depends on that flag.
        publish(
            state.copy(
                registration = Registration.Failed,
                message = "DJI SDK failed to start: ${error.message ?: error.javaClass.simpleName}"
            )
        )
    }

    private fun registerWithDji(context: Context) {
        DJISDKManager.getInstance()
            .registerApp(context.applicationContext, object : DJISDKManager.SDKManagerCallback {
                override fun onRegister(error: DJIError?) {
                    // Only the exact success code counts; a null error takes the else branch and
                    // is reported as "unknown error".
                    if (error == DJISDKError.REGISTRATION_SUCCESS) {
                        // The product connection is started before Success is published.
                        DJISDKManager.getInstance().startConnectionToProduct()
                        publish(
                            state.copy(
                                registration = Registration.Success,
                                message = "DJI SDK registered. Connect the remote controller."
                            )
                        )
                    } else {
                        // Clearing the flag lets a later startRegistration call try again.
                        registered = false
                        publish(
                            state.copy(
                                registration = Registration.Failed,
                                message = "DJI registration failed: ${error?.description ?: "unknown error"}"
                            )
                        )
                    }
                }

                override fun onProductDisconnect() {
                    // The registration field stays as it was; only the product fields and the
                    // message change.
                    publish(state.copy(productName = null, connected = false, message = "Aircraft disconnected."))
                }

                override fun onProductConnect(product: BaseProduct?) {
                    // The name falls back from displayName to the model's enum name, then to "DJI
                    // product".
                    val name = product?.model?.displayName ?: product?.model?.name ?: "DJI product"
                    hookBattery()
                    publish(state.copy(productName = name, connected = product?.isConnected == true, message = "Connected: $name"))
                }

                override fun onProductChanged(product: BaseProduct?) {
                    val name = product?.model?.displayName ?: product?.model?.name
                    hookBattery()
                    // A null or disconnected product gives connected = false and the message
                    // "Product changed.".
                    publish(state.copy(productName = name, connected = product?.isConnected == true, message = if (product?.isConnected == true) "Connected: $name" else "Product changed."))
                }

                override fun onComponentChange(
                    componentKey: BaseProduct.ComponentKey?,
                    oldComponent: BaseComponent?,
                    newComponent: BaseComponent?
                ) {
                    // Every new component gets an empty component listener.
                    newComponent?.setComponentListener { }
                }

                // Init and database progress are ignored.
                override fun onInitProcess(event: DJISDKInitEvent?, totalProcess: Int) = Unit

                override fun onDatabaseDownloadProgress(current: Long, total: Long) = Unit
            })
    }

    /**
     * The snapshot is stored first, so a listener that reads state during the callback sees the
     * new value; listeners run in list order on the caller's thread.
     */
    internal fun publish(next: State) {
        state = next
        for (l in listeners) l.onState(next)
    }

    private const val TAG = "DjiKit"

    @Volatile
    private var registered = false
}
