/*
 * Polls frame.stressState once a second on a worker thread, forever. The loop has no exit, and
 * each exception is printed before polling resumes. In BOOT_JUMP, each time frame.connected is
 * seen it stops the pinger, sends a jump or restart command, updates the counters and log, and
 * restarts the pinger. It switches to NONE once too many polls pass without a connection. This
 * worker never clears frame.connected; only the pinger does that when the link fails.
 */
package it.sirius.worker;

import it.sirius.DeviceState;
import it.sirius.Loader;
import it.sirius.device.SerialProtocol;

import javax.swing.SwingWorker;

/**
 * While frame.stressState is BOOT_JUMP, restarts the board once per reconnection the pinger
 * reports. Stops the test after too long without one.
 */
final class StressTestWorker extends SwingWorker<Void, Void>
{
    /**
     * Number of silent polls allowed before the test is stopped; it is compared with waitCount
     * after each BOOT_JUMP poll.
     */
    private int waitLimit = 10;
    private int waitCount = 0;
    private MainFrame frame = null;

    StressTestWorker(MainFrame frame)
    {
        this.frame=frame;
    }

    private Void runStressTest()
    {
        while (true)
        {
            try
            {
                Thread.sleep(1000);
                if (Loader.DEBUG) System.out.println("DENTRO STRESS TEST");
                switch (frame.stressState)
                {
                    case BOOT_JUMP:
                    {
                        if (Loader.DEBUG) System.out.println("BOOT_JUMP");
                        // Counts one-second polls since the last reported reconnection. It is
                        // reset when connected is seen.
                        waitCount++;
                        System.out.println("*********************************************** " + waitCount);

                        // The pinger is stopped before the restart command and started again after
                        // a 500 ms pause. The counter only advances again once the pinger reports
                        // a connection.
                        if (frame.connected)
                        {
                            frame.stressCounter++;
                            waitCount = 0;
                            frame.stopPinger();
                            Thread.sleep(500);

                            // In bootloader mode the board gets boot parameter 0 and a jump;
                            // otherwise the application gets a restart. Only the SERIAL link type
                            // sends anything, but stressCounter advances in either case.
                            if (frame.biosPresent && frame.biosMode)
                                //Bios presente
                            {
                                switch (Loader.linkType)
                                {
                                    case SERIAL:
                                        SerialProtocol.sendBootParameter((byte) 0);
                                        SerialProtocol.sendJump();
                                        frame.jumpCount++;
                                        break;
                                }
                            }
                            else
                                //Bios non presente, riavvio da applicazione
                            {
                                switch (Loader.linkType)
                                {
                                    case SERIAL:
                                        SerialProtocol.sendRestart();
                                        frame.rebootCount++;
                                        break;
                                }
                            }

                            // setText replaces the log on each restart, so only the latest totals
                            // stay visible.
                            frame.logArea.setText("Riavvio numero: " + frame.stressCounter + "\n");
                            frame.logArea.append("Reboot = " + frame.rebootCount + "\n");
                            frame.logArea.append("Jump = " + frame.jumpCount + "\n");
                            Thread.sleep(500);
                            frame.startPinger();
                        }
                        // More than waitLimit polls without a reconnection (11 with the limit of
                        // 10, about 11 s) ends the test by switching to NONE.
                        if (waitCount > waitLimit)
                        {
                            System.out.println("La scheda non si riconnette più dopo " + frame.stressCounter + " riavvi");
                            frame.logArea.setText("La scheda non si riconnette più dopo " + frame.stressCounter + " riavvi\n");
                            frame.logArea.append("Reboot = " + frame.rebootCount + "\n");
                            frame.logArea.append("Jump = " + frame.jumpCount + "\n");
                            // The menu selection is updated to match the state, which stops any
                            // further BOOT_JUMP handling.
                            frame.noneStressItem.setSelected(true);
                            frame.stressState = DeviceState.NONE;
                        }
                        break;
                    }
                    // UPDATE and NONE only print their name, so the loop keeps polling without
                    // acting.
                    case UPDATE:
                    {
                        System.out.println("UPDATE");
                        break;
                    }

                    case NONE:
                    {
                        if (Loader.DEBUG) System.out.println("NONE");
                        break;
                    }
                }
            }

            catch (Exception e)
            {
                // Interrupts land here as well, so cancelling this worker does not end its loop.
                e.printStackTrace(System.out);
            }
        }
    }

    @Override
    protected Void doInBackground()
    {
        return runStressTest();
    }
}
