package example;

import ca.dalverix.jjjrmi.annotations.ClientSide;
import ca.dalverix.jjjrmi.annotations.JJJ;

@JJJ("SharedScoreboard")
public class Scoreboard
{
    private String leader = "";
    private int top = 0;

    @ClientSide(true)
    public void score(String player, int points)
    {
        if (points > top)
        {
            top = points;
            leader = player;
        }
    }

    @ClientSide
    public void announce(String text)
    {
    }

    public String getLeader()
    {
        return leader;
    }
}
