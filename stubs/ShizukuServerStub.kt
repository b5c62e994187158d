// Stand-in for the Shizuku server, a host program that isn't rebuilt here. Hand it in with
// Shizuku.onBinderReceived: it replies API 13, holds the permission back until the app asks for
// it and then grants it, as a person would in Shizuku's dialog, and runs a user service in this
// process by creating the named class with its Context constructor. Removing a service never
// calls its destroy, which would end this process.
package com.example.xdd

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.ShizukuApiConstants

class ShizukuServerStub(private val context: Context) : IShizukuService.Stub() {
    private var application: IShizukuApplication? = null
    @Volatile private var granted = false

    override fun getVersion() = ShizukuApiConstants.SERVER_VERSION

    override fun getUid() = SHELL_UID

    /**
     * Always granted in this stub, whatever the permission; the Shizuku server checks it for its
     * own uid.
     */
    override fun checkPermission(permission: String?) = PackageManager.PERMISSION_GRANTED

    /**
     * Throws in this stub, where the Shizuku server starts the command as a new process.
     */
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess =
        throw UnsupportedOperationException("newProcess")

    override fun getSELinuxContext() = "u:r:shell:s0"

    /**
     * Gives the default whatever the property in this stub, unlike Shizuku, which reads the system
     * property; setting one does nothing here.
     */
    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue

    override fun setSystemProperty(name: String?, value: String?) {}

    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        @Suppress("DEPRECATION")
        val component = options.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!
        val service = Class.forName(component.className).getConstructor(Context::class.java).newInstance(context)
        conn.connected(service as IBinder)
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle?) = 0

    override fun requestPermission(requestCode: Int) {
        Handler(Looper.getMainLooper()).post {
            granted = true
            application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
                putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true)
            })
        }
    }

    override fun checkSelfPermission() = granted

    override fun shouldShowRequestPermissionRationale() = false

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID)
            putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext())
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
        })
    }

    override fun exit() {}

    override fun attachUserService(binder: IBinder?, options: Bundle?) {}

    override fun dispatchPackageChanged(intent: Intent?) {}

    override fun isHidden(uid: Int) = false

    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}

    override fun getFlagsForUid(uid: Int, mask: Int) = 0

    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}

    private companion object {
        const val SHELL_UID = 2000
    }
}
