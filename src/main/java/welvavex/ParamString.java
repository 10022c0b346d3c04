/*
 * Builds a message from a resource string and replaces its placeholders in place. Every mutator
 * returns this so calls can be chained, and toString gives the finished text.
 */
package welvavex;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ParamString{

    StringBuffer strBuf;

    public ParamString() {
        strBuf= new StringBuffer(64);
    }

    public ParamString(String key) throws MissingResourceException
    {
        // The text comes from WelvaVex.getResString; a missing key throws
        // MissingResourceException.
        strBuf= new StringBuffer(WelvaVex.getResString(key));
    }

    public ParamString(ResourceBundle rb, String key) throws MissingResourceException
    {
        strBuf= new StringBuffer(rb.getString(key));
    }


    /**
     * Replaces the whole content with the resource text and keeps the same buffer.
     */
    public ParamString initWithLocalString(String key) throws MissingResourceException
    {
        String s= WelvaVex.getResString(key);
        strBuf.replace(0, strBuf.length(), s);
        return this;
    }

    public ParamString initWithLocalString(ResourceBundle rb, String key) throws MissingResourceException
    {
        String s= rb.getString(key);
        strBuf.replace(0, strBuf.length(), s);
        return this;
    }

     public ParamString replaceFirst(String pattern, String msg)
    {
        int pos= strBuf.indexOf(pattern, 0);
        if (pos >= 0)
            strBuf.replace(pos, pos+pattern.length(), msg);
        return this;
    }

    /**
     * The search resumes after the inserted text, so a msg that contains the pattern is not
     * replaced again: "%a %a" with "%a" replaced by "x%a" gives "x%a x%a".
     */
    public ParamString replaceAll(String pattern, String msg)
    {
        int pLen= pattern.length();
        int mLen= msg.length();
        int pos= 0;
        while((pos=strBuf.indexOf(pattern, pos))>= 0)
        {
            strBuf.replace(pos, pos+pLen, msg);
            pos = pos+mLen;
        }
        return this;
    }

    public String toString()
    {
        return strBuf.toString();
    }

    public ParamString append(String s)
    {
        strBuf.append(s);
        return this;
    }

    public ParamString append(StringBuffer sb)
    {
        strBuf.append(sb);
        return this;
    }

    /**
     * "Hi _NAME_ and _X_" returns "_NAME_ and _X_"; with fewer than two underscores the result is
     * null.
     */
    public String getParamKey()
    {
        // text from the first to the last underscore, both included
        int p1,p2;

        p1= strBuf.indexOf("_");
        p2= strBuf.lastIndexOf("_");
        if (p1>=0 && p2>p1)
            return strBuf.substring(p1, p2+1);
        else
            return null;
    }

}
