// Build step for the Dropbox SDK under test: the SDK (OkHttp3Requestor.defaultOkHttpClient) trusts
// only its bundled class-path resource /trusted-certs.raw, so to reach the server stand-in the
// tests put a copy of that file with the stand-in certificate appended ahead of the SDK's.
// Format of the file: repeated [u16 big-endian length][DER certificate], ended by a u16 0.
//
//     java stubs/server/DropboxTrust.java <dropbox-core-sdk jar> <certificate PEM> <out file>
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DropboxTrust {
    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try (ZipFile jar = new ZipFile(args[0])) {
            ZipEntry entry = jar.getEntry("trusted-certs.raw");
            try (DataInputStream in = new DataInputStream(jar.getInputStream(entry))) {
                int length;
                while ((length = in.readUnsignedShort()) != 0) {
                    byte[] der = new byte[length];
                    in.readFully(der);
                    out.writeShort(length);
                    out.write(der);
                }
            }
        }
        X509Certificate certificate;
        try (InputStream in = new FileInputStream(args[1])) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        byte[] der = certificate.getEncoded();
        out.writeShort(der.length);
        out.write(der);
        out.writeShort(0);
        File target = new File(args[2]);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (FileOutputStream file = new FileOutputStream(target)) {
            file.write(bytes.toByteArray());
        }
    }
}
