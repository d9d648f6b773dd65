package standin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SmokeTest extends ServerTestCase {

	@Test
	public void indexedArtifactIsFound() throws Exception {
		index(artifact("itemOid/doc/11111111-1111-1111-1111-111111111111", "doc", "First", "quick brown foxes"));
		assertEquals(Arrays.asList("itemOid/doc/11111111-1111-1111-1111-111111111111"), uris(fts.find("fox", null, null, null)));
	}

	@Test
	public void secondServerStartsClean() throws Exception {
		assertEquals(0, fts.find("fox", null, null, null).length);
	}
}
