package pelvono.util;

import java.util.Arrays;

/** A structure for adding bytes, strings and arrays from those structures to build a byte array.
 */
public class RtByteBuffer {
    private byte[] buf;
    private int curpos=0;  // where it will write the next byte.
    private int maxCur=0;  // length of the initial contents.
    public RtByteBuffer(){
        buf=new byte[4000];                  // generous to try to avoid copy loops.
    }
    public RtByteBuffer(int capacity){
        buf=new byte[capacity];
    }
    public RtByteBuffer(byte[] initialEntries){
        buf=initialEntries;
        maxCur=buf.length;
    }
    /**
     * When the buffer is exactly full, the backing array itself is returned, so changing it
     * changes this buffer. A buffer built from initial entries returns at least maxCur bytes.
     */
    public byte[] toBytes(){    // returns the backing array when it is exactly full, otherwise a copy of the used part.
        int max=maxCur;
        if(curpos>maxCur)
            max=curpos;
        if(max==buf.length)
            return buf;
        return  Arrays.copyOfRange(buf,0,max);
    }
    public void append(byte b){
        // Doubles the capacity before a write would leave no free slot.
        if(curpos +1>=buf.length){
            int newLen=buf.length*2;
            byte[] newBuf=new byte[newLen];
            int length = buf.length;
            for(int i=0;i<length;i++){
                newBuf[i]=buf[i];
            }
            buf=newBuf;
        }
        buf[curpos++]=b;
    }

    public void append(byte[] data){
        // Doubles the capacity, or adds data.length on top if doubling is still too short. For
        // example, capacity 4000 at curpos 3000 with 6000 new bytes grows to 14000.
        if(curpos+ data.length>=buf.length){
            int newLen=buf.length*2;
            if(curpos+ data.length>newLen){
                newLen=newLen+ data.length;
                }
            byte[] newBuf=new byte[newLen];
            int length = buf.length;
            for(int i=0;i<length;i++){
                newBuf[i]=buf[i];
            }
            buf=newBuf;
        }
        for(int i=0;i<data.length;i++){
            buf[curpos++]=data[i];
        }
    }
    public void append(String text){
        append(GuruUtilities.asBytes(text));
    }
   public void sep(Character c){
       // Maps '^', '+', '~' and '`' to the ASCII separators 28 to 31, and '=' to itself. Any other
       // character appends nothing.
       if(c=='^'){append((byte)28);}
       if(c=='+'){append((byte)29);}
       if(c=='~'){append((byte)30);}
       if(c=='`'){append((byte)31);}
       if(c=='='){append((byte)61);}
   }
    public void appendLine(String text) {
        append(text);
        eol();
    }
    private void eol(){
        // CR LF, which writeCff leaves out of its checksum.
        append((byte)13);
        append((byte)10);
    }
}
