/*
 * Shows a tour of the main chat screen as one showcase sequence. show opens a welcome screen with
 * no target, and each click on the button runs nextStepListener, which moves the sequence to the
 * tabs, the toolbar's users view, the menu, the drawer badge and a closing screen, then hides it.
 * step keeps the position between clicks, and show must run before the first click because the
 * listener uses sequence.
 */
package chat.colombia.views;

import android.app.Activity;
import android.view.View;

import chat.colombia.R;
import chat.colombia.showcase.ShowcaseSequence;
import chat.colombia.showcase.ShowcaseTargets;
import chat.colombia.showcase.ViewTarget;

/**
 * @see #show()
 */
public class WelcomeTour
{
	private ShowcaseSequence sequence;
	private int        step             = 0;
	private View.OnClickListener nextStepListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			// Looked up again on every click, so these views must be in the activity layout at
			// click time; the users view is searched only inside the toolbar.
			final View usersView = activity.findViewById(R.id.toolbar).findViewById(R.id.users);
			final View drawerBadge = activity.findViewById(R.id.badge);
			final View mainTabLayout = activity.findViewById(R.id.tabs);

			// Cases 0 to 4 pick the next of five screens, 5 hides the sequence, and later clicks
			// match no case.
			switch (step)
			{
				case 0:
					sequence.setContentTitle("VENTANAS DE CHAT");
					sequence.setContentText("Desliza la pantalla para seleccionar una conversación.");
					sequence.setShowcase(new ViewTarget(mainTabLayout), true);
					break;
				case 1:
					sequence.setContentTitle("LISTADO DE USUARIOS");
					sequence.setContentText("Los usuarios online en una sala (toque simple para opciones y mantener pulsado muestra el perfil)");
					sequence.setShowcase(new ViewTarget(usersView), true);
					break;
				case 2:
					sequence.setContentTitle("OPCIONES");
					sequence.setContentText("Descubre todas las opciones del chat y demás salas desde el menú.");
					sequence.setTarget(ShowcaseTargets.MENU);
					break;
				case 3:
					sequence.setContentTitle("TUS CONVERSACIONES");
					sequence.setContentText("Administra rápido todas tus conversaciones desde aquí.");
					sequence.setTarget(new ViewTarget(drawerBadge));
					sequence.setShowcaseOffset(9, 12);
					break;
				case 4:
					sequence.setContentTitle("A CHATEAR!");
					sequence.setContentText("Comienza a participar en nuestro chat y a hacer nuevas amistades!");
					// NONE leaves the closing screen without a highlighted target, as on the
					// welcome screen.
					sequence.setTarget(ShowcaseTargets.NONE);
					sequence.setButtonText("Comenzar");
					break;
				case 5:
					sequence.hide();
					break;
			}
			step++;
		}
	};

	private Activity activity;

	public WelcomeTour(Activity activity)
	{
		this.activity = activity;
	}

	public void show()
	{
		sequence = new ShowcaseSequence.ShowcaseBuilder(activity)
				.setTarget(ShowcaseTargets.NONE)
				.setContentTitle("BIENVENIDO")
				.setContentText("Nueva versión 2019. Disfruta de tu estadía en " + activity.getResources().getString(R.string
						.app_name))
				.setOnClickListener(nextStepListener)
				.applyStyle().applyDefaults().build();
		sequence.setButtonText("Siguiente");
		sequence.setStyle(-1);
	}
}
