/*
 * Reacts to package added, replaced and removed broadcasts, plus two custom actions, by passing
 * the package name from the intent data to the offer wall managers. It first initialises
 * OfferWallManager if that manager still reports STATE_NONE, then dispatches on the action. Empty
 * package names are ignored.
 */
package com.renlara.sdk.offerwalllibrary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renlara.sdk.offerwalllibrary.manager.InstallNoticeManager;
import com.renlara.sdk.offerwalllibrary.manager.OfferWallManager;
import com.renlara.sdk.offerwalllibrary.manager.PackageChangeManager;
import com.renlara.sdk.offerwalllibrary.manager.TaskStateManager;
import com.renlara.sdk.offerwalllibrary.other.AppLauncher;

/**
 * 监听手机安装App消息
 */

public class RenlaraOfferWallReceiver extends BroadcastReceiver
{
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        // 去掉 "package:" 前缀
        String packageName = intent.getDataString().substring(8);
        // Initialising before any dispatch means the handlers below work with a set-up manager,
        // even when this broadcast is the first thing the process handles.
        if (OfferWallManager.getInstance().getState() == OfferWallManager.STATE_NONE)
        {
            OfferWallManager.getInstance().init(context);
        }
        if (!TextUtils.isEmpty(packageName))
        {
            // Both an install and a replace report the package to TaskStateManager as installed; a
            // removal goes only to PackageChangeManager.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action))
            {
                PackageChangeManager.getInstance().onPackageAdded(context, packageName);
                TaskStateManager.getInstance().onAppInstalled(packageName);
            }
            else if (Intent.ACTION_PACKAGE_REPLACED.equals(action))
            {
                PackageChangeManager.getInstance().onPackageReplaced(context, packageName);
                TaskStateManager.getInstance().onAppInstalled(packageName);
            }
            else if (Intent.ACTION_PACKAGE_REMOVED.equals(action))
            {
                PackageChangeManager.getInstance().onPackageRemoved(packageName);
            }
            else if (PackageChangeManager.ACTION_STATE_CHANGE.equals(action))
            {
                // For the state-change action, the sender extra decides who acts: install notices
                // are handled only when this app sent it, and removals only when another app did.
                String type = intent.getStringExtra(PackageChangeManager.EXTRA_TYPE);
                String senderPackageName = intent.getStringExtra(PackageChangeManager.EXTRA_SENDER);
                if (PackageChangeManager.TYPE_INSTALL_APP.equals(type))
                {
                    if (context.getPackageName().equals(senderPackageName))
                    {
                        InstallNoticeManager.getInstance().handleInstalledApp(context, packageName);
                    }
                }
                else if (PackageChangeManager.TYPE_REMOVE_APP.equals(type))
                {
                    if (!context.getPackageName().equals(senderPackageName))
                    {
                        TaskStateManager.getInstance().onAppRemoved(packageName);
                    }
                }
            }
            else if (AppLauncher.ACTION_CLEAR_NOTICE.equals(action))
            {
                // Clears the install notice for the package named in the intent data.
                InstallNoticeManager.getInstance().clearNotice(context, packageName);
            }
        }
    }
    
}
