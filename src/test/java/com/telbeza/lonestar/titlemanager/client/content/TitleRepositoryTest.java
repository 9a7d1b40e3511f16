package com.telbeza.lonestar.titlemanager.client.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.telbeza.lonestar.remote.parser.ParseResult;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Item;
import com.telbeza.lonestar.repository.models.Parser;
import com.telbeza.lonestar.repository.models.Topic;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TitleRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private String base;
	private TitleRepository repository;

	private void write(String name, String text) throws Exception {
		File file = new File(base, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void layOutTitle() throws Exception {
		context = RuntimeEnvironment.getApplication();
		base = tmp.newFolder("key.ed1").getPath();
		write("meta/indexlist.json", "{\"items\":[{\"Name\":\"Contents\",\"File\":\"toc.json\",\"Type\":\"hierarchical\"},"
				+ "{\"Name\":\"Index\",\"File\":\"index.json\",\"Type\":\"flat\"}]}");
		write("meta/targets.json", "{\"t1\":{\"title\":\"Heart &amp; Lungs\",\"Target\":\"heart.html\",\"hiddenId\":\"h1\"},"
				+ "\"t2\":{\"title\":\"Kidney\",\"Target\":\"../kidney.html\"}}");
		write("meta/toc.json", "{\"about\":\"x\",\"items\":[{\"Name\":\"Cardiology\",\"items\":["
				+ "{\"Name\":\"Heart\",\"TargetId\":\"t1\",\"Anchor\":\"#top\"},{\"Name\":\"Valves\",\"TargetId\":\"t3\",\"Locked\":\"true\"}]},"
				+ "{\"Name\":\"Nephrology\",\"items\":[{\"Name\":\"Kidney\",\"TargetId\":\"t2\"}]}]}");
		write("content/heart.html", "<html><body>Heart</body></html>");
		new File(base, "logo").mkdirs();
		ImageIO.write(new BufferedImage(300, 450, BufferedImage.TYPE_INT_RGB), "png", new File(base, "logo/PosterImage.png"));
		repository = new TitleRepository("key.ed1", base);
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void readsIndexTopicsAndCover() throws Exception {
		List<HierarchicalList> index = repository.getIndexItems(context, "key.ed1");
		assertEquals(3, index.size());
		assertEquals("toc.json", index.get(0).getFileName());
		assertEquals("flat", index.get(1).getType());
		assertEquals("Favorites & Notes", index.get(2).getDisplayName());

		Topic byId = repository.getTopicById(context, "t1");
		assertEquals("Heart & Lungs", byId.getTopicTitle());
		assertEquals("file://" + base + "/content/heart.html", byId.getTopicUrl());
		assertEquals("h1", byId.getTopicHiddenId());
		assertNull(repository.getTopicById(context, "t9"));
		// A title without its targets file has no topics.
		assertNull(new TitleRepository("key.ed2", tmp.newFolder("key.ed2").getPath()).getTopicById(context, "t1"));
		assertEquals("t1", repository.getTopicByTitle(context, "Heart &amp; Lungs").getTargetId());
		assertEquals("t2", repository.getTopicByUrl(context, "kidney").getTargetId());

		assertEquals("file://" + base + "/content/heart.html#top",
				repository.getResolvedUrl(context, "file:///old/content/heart.html#top"));
		// A parent-relative target resolves under content/.
		assertEquals("file://" + base + "/content/kidney.html",
				repository.getResolvedUrl(context, "content/kidney.html"));

		// hdpi scales the 300x450 poster by half.
		Bitmap cover = repository.getCoverImage(context, "key.ed1");
		assertEquals(150, cover.getWidth());
		assertEquals(225, cover.getHeight());
	}

	@Test
	public void searchesAnIndexFileThroughParser() throws Exception {
		final ParseResult[] complete = new ParseResult[1];
		Parser parser = new Parser() {
			@Override
			public void onComplete(Parser parser, ParseResult result) {
				complete[0] = result;
			}

			@Override
			public void onPartialComplete(Parser parser, ParseResult partialResult) {
			}
		};
		HierarchicalList toc = repository.getIndexItems(context, "key.ed1").get(0);
		assertEquals(toc, repository.searchInTitle(context, "key.ed1", toc, "HEART", parser));
		parser.join(5000);

		assertNotNull(complete[0]);
		assertEquals(1, complete[0].items.size());
		Item group = complete[0].items.get(0);
		assertEquals("Cardiology", group.Name);
		assertEquals(1, group.items.size());
		assertEquals("t1", group.items.get(0).TargetId);
		assertEquals("#top", group.items.get(0).Anchor);
	}
}
