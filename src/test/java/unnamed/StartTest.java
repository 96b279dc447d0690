package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsScreen2WithItsListAndRunsTheGameLoop() throws Exception {
		Harness.start();
		assertEquals(2, Screen.getCurrentScreenId());
		ScrollList list = (ScrollList) Screen.findScreen(2).findChild(2);
		assertEquals("Vào trò chơi", list.getSelectedLabel());
		long frames = GameScreen.getInstance().frameCount;
		Harness.frames(3);
		assertEquals(true, GameScreen.getInstance().frameCount > frames);
	}
}
