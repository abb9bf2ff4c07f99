package com.renlara.sdk.offerwalllibrary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renlara.sdk.offerwalllibrary.manager.InstallNoticeManager;
import com.renlara.sdk.offerwalllibrary.manager.OfferWallManager;
import com.renlara.sdk.offerwalllibrary.manager.PackageChangeManager;
import com.renlara.sdk.offerwalllibrary.manager.TaskStateManager;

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
        if (OfferWallManager.getInstance().getState() == 1)
        {
            OfferWallManager.getInstance().init(context);
        }
        if (!TextUtils.isEmpty(packageName))
        {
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
            else if ("com.renlara.sdk.offerwall.action.STATE_CHANGE".equals(action))
            {
                String type = intent.getStringExtra("com.renlara.sdk.offerwall.extra.receive.action.type");
                String senderPackageName = intent.getStringExtra("com.renlara.sdk.offerwall.extra.sender.packagename");
                if ("com.renlara.sdk.offerwall.extra.install.app".equals(type))
                {
                    if (context.getPackageName().equals(senderPackageName))
                    {
                        InstallNoticeManager.getInstance().handleInstalledApp(context, packageName);
                    }
                }
                else if ("com.renlara.sdk.offerwall.extra.remove.app".equals(type))
                {
                    if (!context.getPackageName().equals(senderPackageName))
                    {
                        TaskStateManager.getInstance().onAppRemoved(packageName);
                    }
                }
            }
            else if ("com.renlara.sdk.offerwall.action.CLEAR_NOTICE".equals(action))
            {
                InstallNoticeManager.getInstance().clearNotice(context, packageName);
            }
        }
    }
    
}
