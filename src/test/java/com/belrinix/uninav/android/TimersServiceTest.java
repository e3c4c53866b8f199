/*
 * Robolectric tests of TimersService, which keeps one repeating task for each period in
 * ShadowJavaNativeFunctionsClass.sharedTimers, with ticks counted per period in timerTicks. Tests
 * set the periods, clear the counts, start the service and sleep in real time. The counts grow
 * during plain Thread.sleep with no looper idling.
 */
package com.belrinix.uninav.android;

import static org.junit.Assert.*;

import com.belrinix.uninav.engine.ShadowJavaNativeFunctionsClass;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TimersServiceTest
{
    @Test
    public void eachSharedPeriodTicksUntilDestroyed() throws Exception
    {
        // Over about 300 ms, the 20 ms period must tick more often than the 70 ms one, which still
        // ticks at least twice.
        ShadowJavaNativeFunctionsClass.sharedTimers = new int[] { 20, 70 };
        ShadowJavaNativeFunctionsClass.timerTicks.clear();
        ServiceController<TimersService> service = Robolectric.buildService(TimersService.class).create().startCommand(0, 1);
        Thread.sleep(300);
        // A snapshot taken 50 ms after destroy must be unchanged 100 ms later, so destroy stops
        // every task.
        service.destroy();
        Thread.sleep(50);
        Map<Integer, Integer> ticks = new HashMap<Integer, Integer>(ShadowJavaNativeFunctionsClass.timerTicks);
        assertTrue(ticks.get(20) > ticks.get(70) && ticks.get(70) >= 2);

        Thread.sleep(100);
        assertEquals(ticks, ShadowJavaNativeFunctionsClass.timerTicks);
    }

    @Test
    public void secondStartSchedulesNoSecondTask() throws Exception
    {
        // A 60000 ms period cannot repeat within 200 ms. A count of exactly 1 shows that the first
        // tick runs at once and that the second startCommand scheduled no second task.
        ShadowJavaNativeFunctionsClass.sharedTimers = new int[] { 60000 };
        ShadowJavaNativeFunctionsClass.timerTicks.clear();
        ServiceController<TimersService> service = Robolectric.buildService(TimersService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        Thread.sleep(200);
        service.destroy();
        assertEquals(Integer.valueOf(1), ShadowJavaNativeFunctionsClass.timerTicks.get(60000));
    }
}
