package com.norrario.shop.RNhealth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Receives the midnight reset alarm and hands its action to StepCounterService, whose
 * onStartCommand does the reset.
 */
public class StepResetReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent service = new Intent(context, StepCounterService.class);
    service.setAction(intent.getAction());
    ContextCompat.startForegroundService(context, service);
  }
}
