/*
 * Runs the emergency dispatch window against the server's user record and its FTP folder. The test
 * saves the user's stored password hash, replaces it so the first send is refused, restores it and
 * retries, then reads the newest dispatched file. That file must start with a DOKUMENTY header
 * followed by one line per document, number first and total last.
 */
package mobile.touch.service.emergencydispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Comparator;

import mobile.touch.host.AreaTest;

/** The emergency dispatch window sends today's documents as a file to the FTP server, as the logged user. */
public class EmergencyDispatchTest extends AreaTest {
    /**
     * Overwrites the stored hash of the logged user on the server.
     */
    private void setServerPassword(String hash) throws Exception {
        try (Connection server = server(); PreparedStatement statement = server.prepareStatement("update dbo_AppUser set Password = ? where Login = 'jnowak'")) {
            statement.setString(1, hash);
            statement.executeUpdate();
        }
    }

    @Test
    public void todaysDocumentsReachTheFtpServerAfterARefusedLoginIsRetried() throws Exception {
        String password;
        // Keeps the real hash so the login can be made to succeed again.
        try (Connection server = server(); ResultSet row = server.createStatement().executeQuery("select Password from dbo_AppUser where Login = 'jnowak'")) {
            password = row.getString(1);
        }
        _host.command("click Wysyłka awaryjna");
        _host.command("click Data i czas");
        _host.command("click Całodniowe");
        _host.command("click Ustaw");
        // With a hash that matches no password the server refuses the login, so Wyślij must fail.
        setServerPassword("changed on the server");
        _host.command("click Wyślij");
        assertTrue(_host.until("Błąd podczas łączenia z serwerem.", 30));

        setServerPassword(password);
        _host.command("click Ponów próbę");

        assertTrue(_host.until("Wysyłka zakończyła się pomyślnie.", 30));
        // Dispatched files land in an ftp folder beside the store file; the newest awaria_ file is
        // taken so files from earlier runs are ignored.
        File[] files = new File(store().getParentFile(), "ftp").listFiles((folder, name) -> name.startsWith("awaria_"));
        File sent = Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).get();
        String[] lines = new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals("DOKUMENTY", lines[0]);
        assertTrue(lines[1].startsWith("ZAM/22/001;") && lines[1].endsWith(";123.0"));
        assertTrue(lines[2].startsWith("ZAM/22/002;") && lines[2].endsWith(";246.0"));
    }
}
