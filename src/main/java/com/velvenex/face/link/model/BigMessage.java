/*
 * Splits a text into numbered parts small enough to send one at a time, and rebuilds the text from
 * parts it receives. The sending constructor generates an id and splits the text at once. sendPart
 * then sends each stored part under the "BigMessagePart" type. The receiving side builds an
 * instance from the first part it gets, adds later parts with addPart, and calls getText once they
 * have arrived.
 */
package com.velvenex.face.link.model;

import com.velvenex.face.link.message.MessageInfo;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;

import java.util.ArrayList;

public class BigMessage {
    String id;
    String tag="ItemBigMessage";
    int partCount;
    ArrayList<PairList> parts = new ArrayList<PairList>();
    int maxSize;

    /**
     * Builds the receiving side from one part. Position 0 is read as the id and position 2 as the
     * total part count. A non-numeric count throws NumberFormatException.
     */
    public BigMessage(PairList sbox) {
        id=sbox.getValue(0);
        partCount=Integer.parseInt(sbox.getValue(2));
        parts.add(sbox);
    }

    public BigMessage(String message, int msize) {
        id= FaceUtils.generateId();
        maxSize=msize;
        splitText(message, msize);
    }

    /**
     * Each pass replaces the parts of the previous one. The size check always compares against
     * maxSize, fixed in the constructor, while msize shrinks by a fifth on each retry, e.g. 1000,
     * 800, 640.
     */
    private void splitText(String message, int msize) {
        FaceUtils.logValue(tag, "splitMessage msize", msize);

        boolean ok=true;
        ArrayList<String> chunks = FaceUtils.splitBySize(message, msize);

        partCount= chunks.size();

        parts = new ArrayList<PairList>();


        // check all chunks wont be propably rejected
        for (int i=0; i<partCount; i++) {
            PairList sbox = new PairList("info", id);
            sbox.addStrings(String.valueOf(i), String.valueOf(partCount), chunks.get(i));

            FaceUtils.logValue(tag, "ItemBigMessage i", i);
            FaceUtils.logValue(tag, "ItemBigMessage sbox length", sbox.toJson().getBytes().length);

            MessageInfo mess = new MessageInfo(MyApp.appContext, "BigMessagePart", sbox.toJson());
            FaceUtils.logValue(tag, "ItemBigMessage mess length", mess.serialize().getBytes().length);

            if (mess.serialize().getBytes().length > maxSize) {
                ok=false;
            }

            parts.add(sbox);
        }

        // if rejected, split into smaller chunks
        if (!ok) {
            splitText(message, (int) (msize*.8f));
        }
    }

    public void sendPart(int i) {
        FaceUtils.logValue(tag, "send i", i);
        FaceUtils.logDebug(tag, "send liste.get(i).getData()", parts.get(i).toJson());
        FaceUtils.logValue(tag, "send size", parts.get(i).toJson().getBytes().length);

        FaceUtils.sendMessage("BigMessagePart", parts.get(i).toJson());
    }

    public String getId() {
        return id;
    }

    public void addPart(PairList part) {
        parts.add(part);
    }

    /**
     * Joins position 3 of each part in the order the parts were added, without sorting them by
     * part index.
     */
    public String getText() {
        String text="";
        for (PairList pl:parts) {
            text+=pl.getValue(3);
        }

        return text;
    }
}
