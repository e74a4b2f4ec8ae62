/*
 * Holds a byte array plus a logical length: only the first Size bytes count, and the array may be
 * longer. Setters reuse the array when it fits, so direct readers of Data must stop at Size.
 */
package ru.zenmevan.vk.vectors;

import java.util.Arrays;

import ru.zenmevan.vk.mainuti.MainUti;

public class PByteBuffer
{
  public byte[] Data;
  /**
   * Count of valid leading bytes in Data; any bytes past it may be left over from earlier
   * contents.
   */
  public int Size;
  
  public void CopyFrom(PByteBuffer otherBuf)
  {
    // A null source empties the buffer but keeps the current array.
    Size = 0;
    if(otherBuf != null)
      SetData(otherBuf.Data, otherBuf.Size);
  }

  public PByteBuffer(byte[] buf)
  {
    if(buf != null)
      SetData(buf, buf.length);
  }  
  
  public boolean IsEmpty()
  {
    return Size == 0;
  }
  
  public void SetData(byte[] buf)
  {
    Size = 0;
    if(buf != null)
      SetData(buf, buf.length);
  }
  
  public void SetData(byte[] buf, int nBufSize)
  {
    Size = 0;
    // A zero length also keeps the current array for later reuse.
    if(buf == null || nBufSize == 0)
      return;
    
    // Reuse the existing array when it is large enough
    if(Data == null || Data.length < nBufSize)
      Data = buf.clone();
    else
      System.arraycopy(buf, 0, Data, 0, nBufSize);
       
    Size = nBufSize;      
  }  

  public PByteBuffer()
  {
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof PByteBuffer)
    {
      PByteBuffer otherBuf = (PByteBuffer)obj;
      if(otherBuf.Size != Size)
        return false;

      if(Data == null)
        return false;

      if(otherBuf.Data == null)
        return false;
      
      // Whole arrays are compared only when they hold nothing past Size.
      if(otherBuf.Data.length == Size && Data.length == Size)
        return Arrays.equals(otherBuf.Data, Data);
      else
      {
        // Only the leading Size bytes are compared, so arrays of length 3 and 8 holding the same
        // first three bytes match at Size 3.
        for(int i = 0; i < Size; ++i)
          if(otherBuf.Data[i] != Data[i])
            return false;
      }
      return true;
    }
    else
      return false;    
  }
  
  @Override
  public String toString()
  {
    int dataSize = (Data == null) ? 0 : Data.length;
    // A 40-byte buffer in a 64-byte array prints as Size = 40/64 with its first 32 bytes.
    String sData = (Data == null) ? "(null)" : MainUti.PrintByteArray(Data, 0, (Size > 32) ? 32 : Size);
    return MainUti.fsstr("Size = %d/%d, [%s]", Size, dataSize, sData);
  }
}
