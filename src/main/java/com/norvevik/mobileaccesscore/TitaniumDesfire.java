/*
 * Acts as the card side of a contactless AES exchange: each processCommand call takes one raw
 * command from a reader and returns the reply bytes, or null for rejection. The expected order is
 * select application, then authenticate (0xAA) and its 0xAF follow-up, which create session_key
 * and the CMAC subkeys; only then do settings and data reads answer. Selected id, random
 * challenges, session key, subkeys and the running iv persist across calls. Every aesCbc call
 * reads and overwrites iv, so the order of encryptions within and across commands is significant.
 * Applications and their files are registered beforehand through addApplicationWithFile.
 */
package com.norvevik.mobileaccesscore;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class TitaniumDesfire {

    private static final byte SELECT_APPLICATION_COMMAND = (byte) 0x5a;
    private static final byte AUTHENTICATE_COMMAND = (byte) 0xaa;
    private static final byte READ_SETTINGS_COMMAND = (byte) 0xf5;
    private static final byte READ_DATA_COMMAND = (byte) 0xbd;
    private static final byte ADDITIONAL_FRAME_COMMAND = (byte) 0xaf;

    static final int AES_BLOCKLEN = (16);
    private static final int CBC_SEND = (1);
    private static final int CBC_RECEIVE = (2);
    private static final int AES_ENCIPHER = (1);
    private static final int AES_DECIPHER = (2);

    /**
     * Null until the second authentication step succeeds and cleared by every select; both read
     * commands return null while it is null.
     */
    private SecretKeySpec session_key;
    /**
     * -1 means nothing selected yet; otherwise the 24-bit id from the last select command.
     */
    private int selected_app_id;
    /**
     * iv is the CBC chaining value shared by all aesCbc calls, zeroed when authentication starts
     * and again once the session key exists; cmac1 and cmac2 are the CMAC subkeys derived from the
     * session key.
     */
    private byte[] rnd_a, rnd_b, iv, cmac1, cmac2;
    /**
     * Only ever set to AUTHENTICATE_COMMAND, which lets a later 0xAF frame be handled as the
     * second authentication step.
     */
    private byte last_command;

    private HashMap<Integer, DesfireApplication> applications;

    public TitaniumDesfire() {
        last_command = (byte) 0;
        selected_app_id = -1;
        session_key = null;
        applications = new HashMap<>();
    }

    /**
     * Replaces any application already stored under app_id, so each id keeps only the single file
     * from its latest call.
     */
    public void addApplicationWithFile(int app_id, byte[] key, int file_no, byte[] file) {
        OpenpathLogging.v("adding application " + app_id);

        DesfireApplication app = new DesfireApplication(app_id, key);
        app.addFile(file_no, file);
        applications.put(app_id, app);
    }

    byte[] processCommand(byte[] command) {
        // Byte 0 chooses the branch; an unmatched command, or a branch failing its checks, yields
        // null. A command shorter than the bytes a branch reads throws
        // ArrayIndexOutOfBoundsException.
        if (command[0] == SELECT_APPLICATION_COMMAND) {
            session_key = null;
            // The id is three bytes little-endian: 5a 01 02 03 gives 0x030201. Selecting drops any
            // session, so authentication must be repeated.
            int value = (command[1] & 0xff);
            value |= (command[2] & 0xff) << 8;
            value |= (command[3] & 0xff) << 16;
            selected_app_id = value;

            OpenpathLogging.v("nfc received select application command " + selected_app_id);

            // A lone zero byte is the success status.
            return new byte[] { 0 };
        } else if (command[0] == AUTHENTICATE_COMMAND) {
            OpenpathLogging.v("nfc eceived authenticate a command " + command[1]);

            if (selected_app_id == -1 || !applications.containsKey(selected_app_id)) {
                return null;
            }

            DesfireApplication app = applications.get(selected_app_id);

            last_command = AUTHENTICATE_COMMAND;

            // Fresh card challenge, kept for the check in the next step and for building the
            // session key.
            rnd_b = new byte[AES_BLOCKLEN];
            (new SecureRandom()).nextBytes(rnd_b); // card rnd_b

            // A zero iv makes this a single plain AES block, and leaves the ciphertext in iv for
            // the next step's CBC decryption to chain from.
            iv = new byte[AES_BLOCKLEN];

            byte[] encrypted_rnd_b = aesCbc(app.getKey(), AES_ENCIPHER, CBC_SEND, rnd_b, AES_BLOCKLEN);

            byte[] response_b = new byte[encrypted_rnd_b.length + 1];
            // Status 0xAF tells the reader another frame is expected.
            response_b[0] = ADDITIONAL_FRAME_COMMAND;
            System.arraycopy(encrypted_rnd_b, 0, response_b, 1, encrypted_rnd_b.length);

            return response_b;
        } else if (command[0] == ADDITIONAL_FRAME_COMMAND && last_command == AUTHENTICATE_COMMAND) {
            OpenpathLogging.v("nfc received authenticate b command");

            // An id that is set but not registered fails the containsKey test below, and the
            // method returns null.
            if (selected_app_id == -1 ) {
                return null;
            }

            DesfireApplication app = applications.get(selected_app_id);

            if (applications.containsKey(selected_app_id)) {
                byte[] frame_b = new byte[32]; // frame size
                // Needs at least 33 bytes: the command byte, then 32 bytes holding the reader's
                // encrypted rnd_a followed by rnd_b rotated left one byte.
                System.arraycopy(command, 1, frame_b, 0, 32);

                // CBC_RECEIVE with AES_DECIPHER is ordinary CBC decryption; iv still holds the
                // encrypted rnd_b sent in step one and chains into the first block.
                byte[] decipheredFrame = aesCbc(app.getKey(), AES_DECIPHER, CBC_RECEIVE, frame_b, frame_b.length);
                rnd_a = new byte[AES_BLOCKLEN];

                System.arraycopy(decipheredFrame, 0, rnd_a, 0, AES_BLOCKLEN);

                byte[] card_rnd_b = new byte[AES_BLOCKLEN];

                System.arraycopy(decipheredFrame, AES_BLOCKLEN, card_rnd_b, 0, AES_BLOCKLEN);

                // The reader shows it holds the key by returning rnd_b rotated one byte; on
                // mismatch no session is made and null is returned.
                if (Arrays.equals(rotateBlockLeft(rnd_b), card_rnd_b)) {
                    byte[] rnd_a_rot = rotateBlockLeft(rnd_a);
    
                    // iv now holds the frame's last ciphertext block, so this reply chains on from
                    // it.
                    byte[] encryptedFrame = aesCbc(app.getKey(), AES_ENCIPHER, CBC_SEND, rnd_a_rot, AES_BLOCKLEN);

                    // Session key is bytes 0-3 of rnd_a, 0-3 of rnd_b, 12-15 of rnd_a and 12-15 of
                    // rnd_b, in that order.
                    byte[] session_string = new byte[AES_BLOCKLEN];
                    System.arraycopy(rnd_a, 0, session_string, 0, 4);
                    System.arraycopy(rnd_b, 0, session_string, 4, 4);
                    System.arraycopy(rnd_a, 12, session_string, 8, 4);
                    System.arraycopy(rnd_b, 12, session_string, 12, 4);

                    session_key = new SecretKeySpec(session_string, "AES");

                    iv = new byte[AES_BLOCKLEN];

                    byte[] block1 = new byte[AES_BLOCKLEN];
                    cmac1 = new byte[AES_BLOCKLEN];
                    cmac2 = new byte[AES_BLOCKLEN];

                    // With zero iv this yields L = AES(session_key, zero block); CBC_RECEIVE
                    // stores the zero input block back into iv, so iv stays zero for the next
                    // command.
                    byte[] encrypted_block1 = aesCbc(session_key, AES_ENCIPHER, CBC_RECEIVE, block1, AES_BLOCKLEN);
                    System.arraycopy(encrypted_block1, 0, cmac1, 0, AES_BLOCKLEN);
    
                    // K1 is L shifted left one bit, with 0x87 XORed into the last byte when L's
                    // top bit was set; K2 is made the same way from K1.
                    cmac1 = bitShiftLeft(cmac1);
                    if ((encrypted_block1[0] & 0x80) != 0) {
                        cmac1[AES_BLOCKLEN - 1] ^= 0x87;
                    }

                    System.arraycopy(cmac1, 0, cmac2, 0, AES_BLOCKLEN);

                    cmac2 = bitShiftLeft(cmac2);
                    if ((cmac1[0] & 0x80) != 0) {
                        cmac2[AES_BLOCKLEN - 1] ^= 0x87;
                    }

                    byte[] response_a = new byte[encryptedFrame.length + 1];
                    // Status 0 for success, then the rotated rnd_a encrypted under the application
                    // key.
                    response_a[0] = 0;
                    System.arraycopy(encryptedFrame, 0, response_a, 1, encryptedFrame.length);

                    return response_a;
                }
            }
        } else if (command[0] == READ_SETTINGS_COMMAND) {
            // command[1] is a signed byte, so file numbers 0x80 and above become negative ints.
            int file_no = command[1];

            OpenpathLogging.v("nfc received read file settings command " + (file_no));

            // A live session implies the application exists, since it only forms for a registered
            // id and every select clears it.
            if (selected_app_id == -1 || session_key == null) {
                return null;
            }

            DesfireApplication app = applications.get(selected_app_id);

            byte[] app_frame = new byte[2];
            System.arraycopy(command, 0, app_frame, 0, 2);

            // The MAC output is discarded; running it over the command, and later over the reply,
            // only advances iv so it keeps chaining across exchanges.
            updateAes(session_key, app_frame);

            byte[] file_parameters = app.getFile(file_no);
            if (file_parameters == null) {
                return null;
            }
            // File size sits in bytes 4-5, low byte first; byte 6 is always 0. A 300-byte file
            // encodes as 2c 01 00.
            byte[] settings_frame = new byte[] {
                    0, //type of file
                    3,
                    0,
                    16,
                    (byte) (file_parameters.length & 0xff), //file length lsb
                    (byte) ((file_parameters.length >> 8) & 0xff), // mid
                    0, //file length msb
            };

            // The seven settings bytes plus a trailing zero, the same value as the reply's status
            // byte, feed the MAC update; the reply is status 0 and the seven bytes with no MAC
            // attached.
            byte[] settings_frame_padded = new byte[8];
            System.arraycopy(settings_frame, 0, settings_frame_padded, 0, 7);
            settings_frame_padded[7] = 0;
            updateAes(session_key, settings_frame_padded);

            byte[] response = new byte[8];
            response[0] = 0;
            System.arraycopy(settings_frame, 0, response, 1, 7);

            return response;
        } else if (command[0] == READ_DATA_COMMAND) {
            int file_no = command[1];
            // Offset and length are three-byte little-endian values in bytes 2-4 and 5-7.
            int offset = ((command[4] & 0xff) << 16) | ((command[3] & 0xff) << 8) | (command[2] & 0xff);
            int length = ((command[7] & 0xff) << 16) | ((command[6] & 0xff) << 8) | (command[5] & 0xff);

            OpenpathLogging.v("nfc received read file data command " + file_no + " " + offset + " " + length);

            if (selected_app_id == -1 || session_key == null) {
                return null;
            }

            DesfireApplication app = applications.get(selected_app_id);
            byte[] data = app == null ? null : app.getFile(file_no);

            // Comparing length with data.length - offset avoids int overflow from adding the two.
            // A 20-byte file read at offset 16 allows length up to 4.
            if (data == null || offset > data.length || length > data.length - offset) {
                return null;
            }

            byte[] frame = new byte[8];
            System.arraycopy(command, 0, frame, 0, 8);

            updateAes(session_key, frame);

            byte[] raw_data = new byte[length];

            System.arraycopy(data, offset, raw_data, 0, length);

            // CRC32 covers the data plus one zero byte, equal to the status byte that leads the
            // reply.
            byte[] crc_pass = new byte[raw_data.length + 1];
            System.arraycopy(raw_data, 0, crc_pass, 0, length);
            crc_pass[length] = 0;

            long crc = TitaniumCrc32.crc_32(crc_pass);

            // Room for data plus 4 CRC bytes, rounded up to whole blocks: length 10 gives 14 and
            // rounds to 16; length 12 gives exactly 16; length 13 gives 17 and rounds to
            // (33/16)*16 = 32.
            int data_length = raw_data.length + 4;

            if (data_length % AES_BLOCKLEN != 0) {
                data_length = ((raw_data.length + 20) / AES_BLOCKLEN) * AES_BLOCKLEN;
            }

            byte[] data_almost_encrypted = new byte[data_length];
            System.arraycopy(raw_data, 0, data_almost_encrypted, 0, raw_data.length);

            // CRC is written low byte first, right after the data.
            data_almost_encrypted[length] = (byte) (crc & 0xff);
            data_almost_encrypted[length + 1] = (byte) ((crc >> 8) & 0xff);
            data_almost_encrypted[length + 2] = (byte) ((crc >> 16) & 0xff);
            data_almost_encrypted[length + 3] = (byte) ((crc >> 24) & 0xff);

            // Padding, 0x80 then zeros to the block end, is added only when data and CRC don't
            // fill whole blocks; length 13 puts 0x80 at index 17 and zeros through 31.
            if ((length + 4) % AES_BLOCKLEN != 0) {
                data_almost_encrypted[length + 4] = (byte) 0x80;
                int i;

                for (i = length + 5; (i % AES_BLOCKLEN) != 0; i++) {
                    data_almost_encrypted[i] = 0;
                }
            }

            // Encryption chains from the iv left by the command's MAC update above, so that update
            // must run first.
            byte[] encrypted_data = aesCbc(session_key, AES_ENCIPHER, CBC_SEND, data_almost_encrypted, data_length);

            byte[] response = new byte[encrypted_data.length + 1];
            response[0] = 0;
            System.arraycopy(encrypted_data, 0, response, 1, encrypted_data.length);

            return response;
        }

        return null;
    }

    /**
     * Moves the first byte to the end, so 01 02 03 becomes 02 03 01; used to check rnd_b and to
     * form the reply from rnd_a.
     */
    private byte[] rotateBlockLeft(byte[] block) {
        byte[] rotatedBlock = new byte[block.length];
        System.arraycopy(block, 1, rotatedBlock, 0, block.length - 1);
        rotatedBlock[block.length - 1] = block[0];
        return rotatedBlock;
    }

    /**
     * Shifts the whole block left one bit across byte borders and drops the top bit: 01 80 becomes
     * 03 00. Callers apply the 0x87 step themselves.
     */
    private byte[] bitShiftLeft(byte[] block) {
        byte[] shiftedBlock = new byte[block.length];

        for (int i = 0; i < block.length - 1; i++) {
            shiftedBlock[i] = (byte) ((((block[i] & 0xff) << 1) & 0xff) | ((((block[i + 1] & 0xff) >> 7) & 0xff)));
        }

        shiftedBlock[block.length - 1] = (byte) (((block[block.length - 1]) << 1) & 0xff);

        return shiftedBlock;
    }

    /**
     * Changes data in place and returns that same array; original must be at least as long as
     * data.
     */
    private byte[] xorDataBlock(byte[] data, byte[] original) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ original[i]);
        }

        return data;
    }

    /**
     * XORs the first 16 bytes of frame with the shared iv, in place.
     */
    private byte[] xorWithIv(byte[] frame) {
        int i;

        //Perform XOR
        for (i = 0; i < AES_BLOCKLEN; i++) {
            frame[i] = (byte) (frame[i] ^ iv[i]);
        }

        return frame;
    }

    /**
     * Computes an AES-CMAC of plain_data only for its effect on iv. A partial final block gets
     * 0x80-and-zeros padding and is XORed with cmac2; input of whole blocks has its last block
     * XORed with cmac1 directly in the caller's array.
     */
    private void updateAes(SecretKeySpec aes_key, byte[] plain_data) {
        if (plain_data.length % AES_BLOCKLEN != 0) {
            // Rounds up to the next whole block: 2 bytes give (18/16)*16 = 16, and 8 bytes also
            // give 16.
            int data_length = ((plain_data.length + 16) / AES_BLOCKLEN) * AES_BLOCKLEN;
            byte[] padded_data = new byte[data_length];
            System.arraycopy(plain_data, 0, padded_data, 0, plain_data.length);

            int i = plain_data.length;
            padded_data[i++] = (byte) 0x80;

            for (; i % AES_BLOCKLEN != 0; i++) {
                padded_data[i] = 0;
            }

            byte[] last_block = new byte[AES_BLOCKLEN];

            System.arraycopy(padded_data, padded_data.length - AES_BLOCKLEN, last_block, 0, AES_BLOCKLEN);

            last_block = xorDataBlock(last_block, cmac2);

            System.arraycopy(last_block, 0, padded_data, padded_data.length - AES_BLOCKLEN, AES_BLOCKLEN);

            aesCbc(aes_key, AES_ENCIPHER, CBC_SEND, padded_data, padded_data.length);
        } else {
            byte[] last_block = new byte[AES_BLOCKLEN];

            System.arraycopy(plain_data, plain_data.length - AES_BLOCKLEN, last_block, 0, AES_BLOCKLEN);

            last_block = xorDataBlock(last_block, cmac1);

            System.arraycopy(last_block, 0, plain_data, plain_data.length - AES_BLOCKLEN, AES_BLOCKLEN);

            aesCbc(aes_key, AES_ENCIPHER, CBC_SEND, plain_data, plain_data.length);
        }
    }

    /**
     * Runs CBC one block at a time through single-block AES/ECB calls, so iv carries over between
     * calls. CBC_SEND XORs each input block with iv before the cipher and keeps the output as the
     * next iv; CBC_RECEIVE applies the cipher first, XORs with iv afterwards and keeps the input
     * block as the next iv. length must be a multiple of 16 and no longer than plaintext.
     */
    private byte[] aesCbc(SecretKeySpec aes_key, int encryption_mode, int cbc_mode, byte[] plaintext, int length) {
        byte[] output = new byte[length];

        if (cbc_mode == CBC_SEND) {
            for (int i = 0; i < length; i += AES_BLOCKLEN) {
                byte[] encrypted_block = new byte[AES_BLOCKLEN];
                System.arraycopy(plaintext, i, encrypted_block, 0, AES_BLOCKLEN);
                encrypted_block = xorWithIv(encrypted_block);

                try {
                    if (encryption_mode == AES_ENCIPHER) {
                        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, aes_key);
                        encrypted_block = cipher.doFinal(encrypted_block);
                    } else if (encryption_mode == AES_DECIPHER) {
                        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                        cipher.init(Cipher.DECRYPT_MODE, aes_key);
                        encrypted_block = cipher.doFinal(encrypted_block);
                    }
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException e) {
                    OpenpathLogging.v("cbc failed", e);
                }

                System.arraycopy(encrypted_block, 0, output, i, AES_BLOCKLEN);
                System.arraycopy(encrypted_block, 0, iv, 0, AES_BLOCKLEN);
            }
        } else if (cbc_mode == CBC_RECEIVE) {
            for (int i = 0; i < length; i += AES_BLOCKLEN) {
                byte[] encrypted_block = new byte[AES_BLOCKLEN];
                System.arraycopy(plaintext, i, encrypted_block, 0, AES_BLOCKLEN);

                byte[] previous_encrypted = new byte[AES_BLOCKLEN];
                System.arraycopy(encrypted_block, 0, previous_encrypted, 0, AES_BLOCKLEN);

                try {
                    if (encryption_mode == AES_ENCIPHER) {
                        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, aes_key);
                        encrypted_block = cipher.doFinal(encrypted_block);
                    } else if (encryption_mode == AES_DECIPHER){
                        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                        cipher.init(Cipher.DECRYPT_MODE, aes_key);
                        encrypted_block = cipher.doFinal(encrypted_block);
                    }
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException e) {
                    OpenpathLogging.v("cbc failed", e);
                }

                encrypted_block = xorWithIv(encrypted_block);

                System.arraycopy(encrypted_block, 0, output, i, AES_BLOCKLEN);
                System.arraycopy(previous_encrypted, 0, iv, 0, AES_BLOCKLEN);
            }
        }

        return output;
    }
    @SuppressWarnings("unused")
    public static String byteArrayToHex(byte[] byteArray) {
        StringBuilder builder = new StringBuilder(byteArray.length*2);
        for(byte b: byteArray)
            builder.append(String.format("%02x", b));
        return builder.toString();
    }

    /**
     * One application's AES key and its files, keyed by file number; addFile replaces any file
     * already under that number.
     */
    class DesfireApplication {

        private SecretKeySpec key;

        private int id;
        private HashMap<Integer, byte[]> files;

        DesfireApplication(int id, byte[] key) {
            this.id = id;
            this.key = new SecretKeySpec(key, "AES");
            files = new HashMap<>();
        }

        void addFile(int file_no, byte[] file) {
            files.put(file_no, file);
        }

        byte[] getFile(int file_no) {
            return files.get(file_no);
        }

        SecretKeySpec getKey() {
            return key;
        }
    }
}
