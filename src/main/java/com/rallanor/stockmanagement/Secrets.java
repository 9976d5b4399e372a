/*
 * Protects and unprotects small strings for the current Windows user. It pipes base64 text to
 * PowerShell, which calls the .NET ProtectedData API, and reads base64 back. save writes the
 * protected bytes to a file, and read reverses this.
 */
package com.rallanor.stockmanagement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Standard output is read fully, capped at 1 MiB, before waiting, so the child cannot block on a
 * full pipe. If it runs longer than 30 seconds it is killed, and a non-zero exit raises an
 * IOException.
 */
final class Secrets { static byte[] crypt(byte[] data,boolean protect) throws Exception { var script="Add-Type -AssemblyName System.Security; $v=[Convert]::FromBase64String([Console]::In.ReadToEnd()); $r=[Security.Cryptography.ProtectedData]::" + (protect?"Protect":"Unprotect") + "($v,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser); [Console]::Out.Write([Convert]::ToBase64String($r))"; var shell=Path.of(System.getenv("SystemRoot"),"System32","WindowsPowerShell","v1.0","powershell.exe").toString(); var p=new ProcessBuilder(shell,"-NoProfile","-NonInteractive","-WindowStyle","Hidden","-Command",script).start(); try(var os=p.getOutputStream()){ os.write(Base64.getEncoder().encode(data)); } var out=Net.limited(p.getInputStream(),1048576); if(!p.waitFor(30,TimeUnit.SECONDS)){ p.destroyForcibly(); throw new IOException("Windows credential protection timed out."); } if(p.exitValue()!=0) throw new IOException("Windows credential protection failed."); return Base64.getDecoder().decode(new String(out, StandardCharsets.US_ASCII).trim()); } static void save(Path p,String value) throws Exception { Store.write(p,crypt(value.getBytes(StandardCharsets.UTF_8),true)); } static String read(Path p) throws Exception { return new String(crypt(Files.readAllBytes(p),false), StandardCharsets.UTF_8); } }
