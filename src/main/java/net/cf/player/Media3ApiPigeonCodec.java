/*
 * Encodes and decodes the player's message objects, each marked by a one-byte tag from 129 to 147.
 * On write, a message gets its tag byte, then its toList() form is written through this same
 * method, and anything unrecognised is left to the superclass. On read, the tag arrives as a
 * signed byte, so 129 shows up as -127 and 147 as -109. The value that follows is read back and
 * rebuilt with the matching fromList. Tags in readValueOfType and writeValue must stay paired, and
 * a new message type needs an entry in both.
 */
package net.cf.player;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import io.flutter.plugin.common.StandardMessageCodec;

public class Media3ApiPigeonCodec extends StandardMessageCodec {
    /**
     * Each case reads the next value with the inherited readValue and builds a message only when
     * that value is a List; any other value, null included, gives null rather than an exception.
     */
    @Override
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        List list;
        // Stays null whenever the payload turns out not to be a List.
        Object result = null;
        switch (type) {
            // -127 is tag 129 (byte 0x81) read as a signed byte; its list payload becomes a
            // MediaSourceMessage.
            case -127: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = MediaSourceMessage.Companion.fromList(list);
                }
                return result;
            }
            // -126 pairs with tag 130 from writeValue and rebuilds a PlayerStateMessage.
            case -126: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = PlayerStateMessage.Companion.fromList(list);
                }
                return result;
            }
            // -125 pairs with tag 131; the list is turned back into a TextTrackMessage.
            case -125: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = TextTrackMessage.Companion.fromList(list);
                }
                return result;
            }
            // -124 pairs with tag 132 for ExitInfoMessage.
            case -124: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = ExitInfoMessage.Companion.fromList(list);
                }
                return result;
            }
            // -123 pairs with tag 133; a list payload yields a PickedFileMessage.
            case -123: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = PickedFileMessage.Companion.fromList(list);
                }
                return result;
            }
            // -122 pairs with tag 134 for NetworkStateMessage.
            case -122: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = NetworkStateMessage.Companion.fromList(list);
                }
                return result;
            }
            // -121 pairs with tag 135 and rebuilds a VideoTrackMessage.
            case -121: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = VideoTrackMessage.Companion.fromList(list);
                }
                return result;
            }
            // -120 pairs with tag 136 for AudioEffectsMessage.
            case -120: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = AudioEffectsMessage.Companion.fromList(list);
                }
                return result;
            }
            // -119 pairs with tag 137; the list becomes a VolumeKeyMessage.
            case -119: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = VolumeKeyMessage.Companion.fromList(list);
                }
                return result;
            }
            // -118 pairs with tag 138 for PipStateMessage.
            case -118: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = PipStateMessage.Companion.fromList(list);
                }
                return result;
            }
            // -117 pairs with tag 139 and rebuilds an OrientationMessage.
            case -117: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = OrientationMessage.Companion.fromList(list);
                }
                return result;
            }
            // -116 pairs with tag 140 for AudioTrackMessage.
            case -116: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = AudioTrackMessage.Companion.fromList(list);
                }
                return result;
            }
            // -115 pairs with tag 141; the list becomes a TimelineEntryMessage.
            case -115: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = TimelineEntryMessage.Companion.fromList(list);
                }
                return result;
            }
            // -114 pairs with tag 142 for PlayerDiagnosticsMessage.
            case -114: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = PlayerDiagnosticsMessage.Companion.fromList(list);
                }
                return result;
            }
            // -113 pairs with tag 143 and rebuilds a DeviceInfoMessage.
            case -113: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = DeviceInfoMessage.Companion.fromList(list);
                }
                return result;
            }
            // -112 pairs with tag 144 for DownloadStateMessage.
            case -112: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = DownloadStateMessage.Companion.fromList(list);
                }
                return result;
            }
            // -111 pairs with tag 145; the list becomes a DownloadStorageMessage.
            case -111: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = DownloadStorageMessage.Companion.fromList(list);
                }
                return result;
            }
            // -110 pairs with tag 146 for ExportProgressMessage.
            case -110: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = ExportProgressMessage.Companion.fromList(list);
                }
                return result;
            }
            // -109 pairs with tag 147, the last one this class handles, for StorageMoveMessage.
            case -109: {
                Object value = readValue(buffer);
                if (value instanceof List) {
                    list = (List) value;
                } else {
                    list = null;
                }
                if (list != null) {
                    result = StorageMoveMessage.Companion.fromList(list);
                }
                return result;
            }
            // Any tag outside -127 to -109 is left to the superclass.
            default:
                return super.readValueOfType(type, buffer);
        }
    }

    /**
     * The checks run in order and the first match wins; each match writes one tag byte, then the
     * message's fields as a list.
     */
    @Override
    public void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value instanceof MediaSourceMessage) {
            // stream.write keeps only the low 8 bits of its int, so 129 goes out as byte 0x81,
            // which readValueOfType sees as -127.
            stream.write(129);
            // The list goes back through this method; because a List matches none of the message
            // checks, it ends up in super.writeValue.
            writeValue(stream, ((MediaSourceMessage) value).toList());
        } else if (value instanceof PlayerStateMessage) {
            stream.write(130);
            writeValue(stream, ((PlayerStateMessage) value).toList());
        } else if (value instanceof TextTrackMessage) {
            stream.write(131);
            writeValue(stream, ((TextTrackMessage) value).toList());
        } else if (value instanceof ExitInfoMessage) {
            stream.write(132);
            writeValue(stream, ((ExitInfoMessage) value).toList());
        } else if (value instanceof PickedFileMessage) {
            stream.write(133);
            writeValue(stream, ((PickedFileMessage) value).toList());
        } else if (value instanceof NetworkStateMessage) {
            stream.write(134);
            writeValue(stream, ((NetworkStateMessage) value).toList());
        } else if (value instanceof VideoTrackMessage) {
            stream.write(135);
            writeValue(stream, ((VideoTrackMessage) value).toList());
        } else if (value instanceof AudioEffectsMessage) {
            stream.write(136);
            writeValue(stream, ((AudioEffectsMessage) value).toList());
        } else if (value instanceof VolumeKeyMessage) {
            stream.write(137);
            writeValue(stream, ((VolumeKeyMessage) value).toList());
        } else if (value instanceof PipStateMessage) {
            stream.write(138);
            writeValue(stream, ((PipStateMessage) value).toList());
        } else if (value instanceof OrientationMessage) {
            stream.write(139);
            writeValue(stream, ((OrientationMessage) value).toList());
        } else if (value instanceof AudioTrackMessage) {
            stream.write(140);
            writeValue(stream, ((AudioTrackMessage) value).toList());
        } else if (value instanceof TimelineEntryMessage) {
            stream.write(141);
            writeValue(stream, ((TimelineEntryMessage) value).toList());
        } else if (value instanceof PlayerDiagnosticsMessage) {
            stream.write(142);
            writeValue(stream, ((PlayerDiagnosticsMessage) value).toList());
        } else if (value instanceof DeviceInfoMessage) {
            stream.write(143);
            writeValue(stream, ((DeviceInfoMessage) value).toList());
        } else if (value instanceof DownloadStateMessage) {
            stream.write(144);
            writeValue(stream, ((DownloadStateMessage) value).toList());
        } else if (value instanceof DownloadStorageMessage) {
            stream.write(145);
            writeValue(stream, ((DownloadStorageMessage) value).toList());
        } else if (value instanceof ExportProgressMessage) {
            stream.write(146);
            writeValue(stream, ((ExportProgressMessage) value).toList());
        } else if (value instanceof StorageMoveMessage) {
            stream.write(147);
            writeValue(stream, ((StorageMoveMessage) value).toList());
        } else {
            super.writeValue(stream, value);
        }
    }
}
