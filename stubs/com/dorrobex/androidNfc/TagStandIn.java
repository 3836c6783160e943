package com.dorrobex.androidNfc;

import android.content.Intent;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

/**
 * Stand-in for an NFC tag (a device) and the tag service behind it: a tag with an id and, when it
 * is an NDEF tag, an NDEF message kept in memory. tap() gives the intent that the NFC service
 * delivers to the foreground activity.
 */
public class TagStandIn extends INfcTag.Default {
    private final byte[] id;
    private final boolean ndef;
    private NdefMessage message;

    public TagStandIn(byte[] id, boolean ndef) {
        this.id = id;
        this.ndef = ndef;
    }

    public Intent tap() {
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        int tech = ndef ? TagTechnology.NDEF : TagTechnology.NFC_A;
        Tag tag = new Tag(id, new int[] {tech}, new Bundle[] {extras}, 0, 0, this);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, id);
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        }
        return intent;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return ndef;
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        message = msg;
        return ErrorCodes.SUCCESS;
    }
}
