/*
 * Logs nested method entry and exit with indentation, for use in try-with-resources. Each
 * constructor logs the caller's name and an opening brace, then raises the shared static Level by
 * 2. close lowers Level again and logs a closing brace with the elapsed milliseconds. Everything
 * is skipped unless FuncDiagnosticMode is on, and each construction has to be paired with close to
 * keep the indentation balanced.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.MainUti.*;

public class DebugMessageObject implements AutoCloseable
{
    public long    StartTime;
    public static int Level;
    public boolean MultiLine = true;

    public DebugMessageObject(String format, Object... args)
    {
        if( !FuncDiagnosticMode )
            return;

        StartTime = System.currentTimeMillis();
        String    name = getCurrentMethodName(2, false);
        String    def = String.format(format, args);
        if( Level == 0 )
            XLog("%s(%s)\n{\n",
                  name, def);
        else{
            // The format is built at run time: at Level 4 it becomes "%4s%s(%s)\n%4s{\n", and
            // padding "" to width 4 yields four spaces.
            String form = fsstr("%%%ds%%s(%%s)\n%%%ds{\n", Level, Level);
    XLog(form,
                  "", name, def, "");
        }
        Level += 2;
    }

    public static void LogThisLocation(boolean funcNameLog, String format, Object... args)
    {
        if( !FuncDiagnosticMode )
            return;

        String def = String.format(format, args);

        if( funcNameLog ){
            String name = getCurrentMethodName(1, true);
            if( Level == 0 )
                XLog("%s(%s)...\n",
                      name, def);
            else{
                String form = fsstr("%%%ds%%s(%%s)...\n", Level);
                XLog(form,
                      "", name, def);
            }
        } else if( Level == 0 )
            XLog("%s\n", def);
        else{
            String form = fsstr("%%%ds%%s\n", Level);
            XLog(form,
                  "", def);
        }
    }


    @Override
    public void close()
    {   if( !FuncDiagnosticMode )
            return;
        // Level is lowered even for single-line objects, matching the increase made in the
        // constructor.
        Level -= 2;
        if( MultiLine ){
            long elapsed = System.currentTimeMillis() - StartTime;
            if( Level == 0 ){
                // An elapsed time of 0 ms is left out, otherwise it follows a slash: "} /15".
                if( 0 == elapsed )
                    XLog("}\n");
                else
                    XLog("} /%d\n", elapsed);
            }else{
                if( 0 == elapsed ){
                    String form = fsstr("%%%ds}\n", Level);
                    TimeToLog = false;
                    XLog(form,
                          "");
                } else{
                    // The elapsed time is baked into the format, so at Level 2 and 15 ms this logs
                    // "  } /15".
                    String form = fsstr("%%%ds} /%d\n", Level, elapsed);
                    TimeToLog = false;
                    XLog(form,
                          "");
                }
            }
        }
    }

    public DebugMessageObject(Object p, boolean multiLine)
    {   StartTime = System.currentTimeMillis();
        MultiLine = multiLine;
        if( !FuncDiagnosticMode )
            return;
        // The header combines the object's class name, the calling method, the screen orientation
        // and the object's hash in hex.
        String Class = GetClassName(p);
        String curM = getCurrentMethodName(2, false);
        String name = fsstr("%s.%s", Class, curM);
        String or = GUI.GetScreenOrientationString();
        int    H    = p.hashCode();
        if( Level == 0 )
            XLog("%s(%s, %X)\n%s",
                  name, or, H, multiLine ? "{\n" : "");
        else{
            if( multiLine ){
                String form = fsstr("%%%ds%%s(%s, %X)\n%%%ds{\n", Level, or, H, Level);
                XLog(form,
                      "", name, "");
            } else{
                String form = fsstr("%%%ds%%s(%s, %X)\n", Level, or, H);
                XLog(form,
                      "", name);
            }
        }
        Level += 2;
    }
}
