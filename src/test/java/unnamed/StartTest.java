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
		// the list keeps its bottom margin of 88 in the 208 high layout on the real screen
		assertEquals(Math.max(208, GameScreen.screenHeight) - 80 - 88, list.height);
		long frames = GameScreen.getInstance().frameCount;
		Harness.frames(3);
		assertEquals(true, GameScreen.getInstance().frameCount > frames);
	}
}
