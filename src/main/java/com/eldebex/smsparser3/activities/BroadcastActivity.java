/*
 * Invisible activity that, when the launching intent carries a task id, vibrates briefly and asks
 * BackgroundService to run that task, then finishes and moves its task to the back.
 */
package com.eldebex.smsparser3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.eldebex.smsparser3.services.BackgroundService;

public class BroadcastActivity extends android.support.v7.app.AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Получим идентификатор задачи и запустим ее выполнение
        if(intent.hasExtra("com.eldebex.smsparser3.extra.ENTITY_ID"))
        {
            String taskId = intent.getStringExtra("com.eldebex.smsparser3.extra.ENTITY_ID");

            Vibrator v = (Vibrator) getSystemService(this.VIBRATOR_SERVICE);
            // A 100 ms pulse gives feedback that the task was triggered.
            v.vibrate(100);

            BackgroundService.requestRunTask(this, taskId);
        }

        finish();

        // Показывать окно не нужно.
        // Исчезает, но само не скрывается.
        // Костыль.
        moveTaskToBack(true);
    }
}
