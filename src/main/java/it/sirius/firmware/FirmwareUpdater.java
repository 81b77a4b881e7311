/*
 * Keeps the hardware specs a device header must match and the firmware images keyed by CPU code,
 * and drives the serial protocol through SerialLink's static methods. readHeader requests the
 * device header with reply type 0xB1, isSupported checks it against the registered specs, getImage
 * picks a map, and upload streams its blocks, with the count acknowledged by a 0xB2 reply and each
 * block by a 0xB3 reply. The spec list starts empty, so registerDefaultHardware must run before
 * isSupported can return true.
 */
package it.sirius.firmware;

import it.sirius.c.frame.Frame;
import it.sirius.flasher.FirmwareUploadWorker;
import it.sirius.serial.SerialLink;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class FirmwareUpdater {
    private ArrayList supportedHardware = new ArrayList();

    protected Hashtable images = new Hashtable();
    /**
     * Registers model MRC with no revision or version limits, so any MRC header is accepted.
     */
    public final void registerDefaultHardware() {
        try
        {
            this.supportedHardware.add(new HardwareSpec("MRC"));
        }
        catch (Exception e) {
        }
    }
    //ritorna l'immagine scelta in base al tipo di cpu
    public final MemoryMap getImage(String cpuType) {
        // Gives null when no image is registered under that code.
        return (MemoryMap) this.images.get(cpuType);
    }
    
    //verifica se l'immagine è supportata o meno
    public final boolean isSupported(FrameHeader header) {
        boolean out = false;

        Iterator it = this.supportedHardware.iterator();

        while (it.hasNext()) {
            HardwareSpec hwSpec = (HardwareSpec) it.next();

            String firmwareName = header.getModelCode();

            if (hwSpec.hardware.equals(firmwareName.toUpperCase())) {
                out = true;
            } else {
                continue;
            }

            // A revision letter, when set, must equal the character at byte 8 of the header data,
            // compared in uppercase.
            if ((hwSpec.revision != null) && (!hwSpec.revision.equals(String.valueOf((char) header.data[8]).toUpperCase()))) {
                out = false;
            }

            // A lone version must match exactly, while a range is inclusive at both ends: 1.2__1.5
            // accepts 1.2 and 1.5 but rejects 1.6.
            if ((hwSpec.minVersion != -1.0D) && (hwSpec.maxVersion == -1.0D) && (hwSpec.minVersion != header.getVersion())) {
                out = false;
            }

            if ((hwSpec.minVersion != -1.0D) && (hwSpec.maxVersion != -1.0D) && ((hwSpec.minVersion > header.getVersion()) || (hwSpec.maxVersion < header.getVersion())))
            {
                out = false;
            }

            // Stops at the first spec that still matches; a rejected spec leaves out false for the
            // next one.
            if (out)
                break;
        }
        //ritorna un booleano se è supportato il tipo di immagine 
        return out;
    }
    
    //invia il numero di blocchi e poi ogni blocco, attendendo la conferma dell'hardware
    public static String upload(MemoryMap map, FirmwareUploadWorker worker)
    {
        byte[] ret = null;

        try
        {
            SerialLink.sendBlockCount(map.getDataBlocks().size());
            Thread.sleep(20L);

            // The device must answer the block count with a 0xB2 packet whose first byte is 'K'
            // before any block is sent.
            SerialLink fd = SerialLink.awaitPacket((byte) 0xB2);
            if (fd == null) {
                return "Hardware is not responding... Nothing to upload\n";
            }

            if (fd.data.length == 0) {
                return "Hardware is not responding... Nothing to upload\n";
            }

            ret = fd.data;

            if ((char) ret[0] != 'K') {
                return "Hardware is not responding... Nothing to upload\n";
            }

            int idx = 0;
            int lastError = 0;

            while (idx < map.getDataBlocks().size())
            {
                Frame block = map.getDataBlock(idx);

                SerialLink.sendBlock(block.data);

                // Polls up to 300 times with 20 ms pauses, about six seconds, for a non-empty 0xB3
                // reply; an exception while polling also uses up an attempt.
                int timeout = 300;
                Thread.sleep(20L);
                int bytes;
                do
                {
                    try
                    {
                        bytes = SerialLink.getAvailableBytes();
                        if ((bytes > 0) && ((fd = SerialLink.awaitPacket((byte) 0xB3)) != null) && (fd.data.length > 0)) {
                            break;
                        }

                        Thread.sleep(20L);
                        timeout--;
                    } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                        timeout--;
                    }
                }
                while (timeout > 0);
                // Zero means no reply arrived, since a break leaves timeout above zero.
                if (timeout == 0) {
                    return "Hardware is not responding yet... ERROR CODE: T\n";
                }

                ret = fd.data;

                // 'K' moves to the next block and 'N' resends the same one; lastError counts 0 to
                // 4, so the fifth 'N' in a row aborts. Any other unlisted byte resends without
                // counting.
                if ((char) ret[0] == 'K')
                {
                    lastError = 0;
                    idx++;
                } else if ((char) ret[0] == 'N')
                {
                    if (lastError > 3)
                    {
                        return "Error while flashing. ERROR CODE: N";
                    }

                    lastError++;
                } else if ((char) ret[0] == 'E')
                {
                    return "Error while flashing. ERROR CODE: E";
                }
                else if ((char) ret[0] == 'W')
                {
                    return "Error while flashing. ERROR CODE: W";
                }

                // Progress is the number of acknowledged blocks.
                if (worker != null) {
                    worker.setProgressValue(idx);
                }
            }

            return "Upload finished successfully.\n";
        } catch (Exception ex) {
            try
            {
                SerialLink.closeConnection();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return "Error while uploading firmware ERROR CODE: D";
        }
    }

    public static FrameHeader readHeader(FirmwareUploadWorker worker, boolean versionCheck) throws InterruptedException
    {
        FrameHeader header = null;

        SerialLink.sendHeaderRequest();
        Thread.sleep(20L);

        SerialLink fd = null;

        // Returns null when no 0xB1 packet arrives.
        fd = SerialLink.awaitPacket((byte) 0xB1);
        if (fd != null) {
            header = new FrameHeader(fd.data);
        }

        return header;
    }
}
