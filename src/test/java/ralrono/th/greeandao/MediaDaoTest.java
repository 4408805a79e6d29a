/*
 * Writes one media row through a MediaDaoMaster session on the app's SQLite database, then reads
 * it back through a second session with greenDAO's QueryBuilder. The AND of user, album and
 * download state must find exactly that row with its column values intact. The same album under
 * another user must find none.
 */
package ralrono.th.greeandao;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.qh.tesla.db.MigrationOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;

/** A media row written through TbMediaDao comes back, with its columns, by user, album and download state. */
@RunWith(RobolectricTestRunner.class)
public class MediaDaoTest {

    @Test
    public void mediaSavedForAnAlbumComesBackByAlbumAndDownloadState() {
        // Robolectric's application context gives the helper a database file named tesla-db, and
        // both sessions below share this one handle.
        SQLiteDatabase db = new MigrationOpenHelper(RuntimeEnvironment.getApplication(), "tesla-db", null).getWritableDatabase();
        MediaEntity media = new MediaEntity();
        media.setMediaId(7);
        media.setMedPubId(70);
        media.setAlbumId(3);
        media.setVid("vid-7");
        media.setName("Song");
        media.setUserId("42");
        media.setDownloaded(1);
        media.setSize(1024L);
        media.setIndex(2);
        media.setVideoType(1);
        new MediaDaoMaster(db).newSession().getMediaDao().insert(media);

        // A fresh session reads the row back from SQLite, not from the first session's cache.
        TbMediaDao dao = new MediaDaoMaster(db).newSession().getMediaDao();
        QueryBuilder<MediaEntity> qb = dao.queryBuilder();
        qb.where(qb.and(TbMediaDao.Properties.UserId.eq("42"), TbMediaDao.Properties.AlbumId.eq(3),
                TbMediaDao.Properties.Downloaded.eq(1)));
        List<MediaEntity> found = qb.list();
        assertEquals(1, found.size());
        assertEquals("vid-7", found.get(0).getVid());
        assertEquals(Integer.valueOf(70), found.get(0).getMedPubId());
        assertEquals(Long.valueOf(1024L), found.get(0).getSize());
        assertEquals(Integer.valueOf(2), found.get(0).getIndex());
        assertEquals(Integer.valueOf(1), found.get(0).getVideoType());

        // Only the user id differs from the first query, so getting no rows shows that the user
        // filter applies.
        QueryBuilder<MediaEntity> other = dao.queryBuilder();
        other.where(other.and(TbMediaDao.Properties.UserId.eq("43"), TbMediaDao.Properties.AlbumId.eq(3)));
        assertEquals(0, other.list().size());
    }
}
