/*
 * Part of the TV stand-in (see TvStandIn): the TV's UPnP MediaRenderer, on jupnp. RenderingControl
 * keeps volume and mute and sends each change as a LastChange event; AVTransport fetches each URI
 * it is given and plays it for tv.duration seconds. Every action is printed.
 */
package standin;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

final class Renderer {

    static final UnsignedIntegerFourBytes INSTANCE = new UnsignedIntegerFourBytes(0);
    private static final UnsignedIntegerFourBytes[] INSTANCES = {INSTANCE};

    private Renderer() {
    }

    static LocalDevice create(String name, String manufacturer, Volume volume, Transport transport) throws Exception {
        return new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails(manufacturer), new ModelDetails("TV stand-in")),
                new LocalService[]{bind(volume), bind(transport)});
    }

    /**
     * RenderingControl, whose changes go out as LastChange events.
     */
    @SuppressWarnings("unchecked")
    private static LocalService<Volume> bind(final Volume volume) {
        LocalService<Volume> service = new AnnotationLocalServiceBinder().read(Volume.class);
        volume.manager = new LastChangeAwareServiceManager<Volume>(service, new RenderingControlLastChangeParser()) {
            @Override
            protected Volume createServiceInstance() {
                return volume;
            }
        };
        service.setManager(volume.manager);
        return service;
    }

    @SuppressWarnings("unchecked")
    private static LocalService<Transport> bind(final Transport transport) {
        LocalService<Transport> service = new AnnotationLocalServiceBinder().read(Transport.class);
        service.setManager(new DefaultServiceManager<Transport>(service, Transport.class) {
            @Override
            protected Transport createServiceInstance() {
                return transport;
            }
        });
        return service;
    }

    /**
     * RenderingControl: volume and mute of the Master channel.
     */
    static class Volume extends AbstractAudioRenderingControl {
        private LastChangeAwareServiceManager<Volume> manager;
        private volatile int volume = 30;
        private volatile boolean mute;

        Volume() {
            super(new LastChange(new RenderingControlLastChangeParser()));
        }

        int volume() {
            return volume;
        }

        boolean mute() {
            return mute;
        }

        synchronized void changeVolume(int newVolume) {
            volume = newVolume;
            getLastChange().setEventedValue(INSTANCE, new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, newVolume)));
            manager.fireLastChange();
        }

        synchronized void changeMute(boolean newMute) {
            mute = newMute;
            getLastChange().setEventedValue(INSTANCE, new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, newMute)));
            manager.fireLastChange();
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            TvStandIn.print("renderer: GetMute -> " + mute);
            return mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
            TvStandIn.print("renderer: SetMute " + desiredMute);
            changeMute(desiredMute);
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            TvStandIn.print("renderer: GetVolume -> " + volume);
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            TvStandIn.print("renderer: SetVolume " + desiredVolume.getValue());
            changeVolume(desiredVolume.getValue().intValue());
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return INSTANCES;
        }
    }

    /**
     * AVTransport: one media at a time, its position running while it plays.
     */
    static class Transport extends AbstractAVTransportService {
        private final long durationMs;
        private String uri = "";
        private TransportState state = TransportState.NO_MEDIA_PRESENT;
        private long positionMs;
        private long startedAt;

        Transport(long durationMs) {
            this.durationMs = durationMs;
        }

        private synchronized long position() {
            // While playing, the position is wall-clock time since startedAt, capped at
            // tv.duration. With 10 s and Play at 4 s, the position reads 10 s from 6 s later on.
            // At the cap the state stays PLAYING and no end of media is signalled, where a real
            // renderer moves to STOPPED.
            long position = state == TransportState.PLAYING ? System.currentTimeMillis() - startedAt : positionMs;
            return Math.min(position, durationMs);
        }

        @Override
        public synchronized void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) {
            TvStandIn.print("renderer: SetAVTransportURI " + currentURI);
            uri = currentURI;
            state = TransportState.STOPPED;
            positionMs = 0;
            // The media is only read through to count its bytes, on a thread of its own so that
            // the action returns at once. Nothing is decoded or shown, unlike on a TV, and success
            // or failure appears only in the printed log.
            new Thread(() -> fetch(currentURI)).start();
        }

        private static void fetch(String uri) {
            try (InputStream in = new URL(uri).openStream()) {
                long total = 0;
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    total += n;
                }
                TvStandIn.print("renderer: fetched " + total + " bytes from " + uri);
            } catch (Exception e) {
                TvStandIn.print("renderer: could not fetch " + uri + ": " + e);
            }
        }

        @Override
        public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) {
            TvStandIn.print("renderer: Play");
            positionMs = position();
            startedAt = System.currentTimeMillis() - positionMs;
            state = TransportState.PLAYING;
        }

        @Override
        public synchronized void pause(UnsignedIntegerFourBytes instanceId) {
            TvStandIn.print("renderer: Pause");
            positionMs = position();
            state = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public synchronized void stop(UnsignedIntegerFourBytes instanceId) {
            TvStandIn.print("renderer: Stop");
            positionMs = 0;
            state = TransportState.STOPPED;
        }

        @Override
        public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
            TvStandIn.print("renderer: Seek " + unit + " " + target);
            // The unit is ignored and the target is always read as a time, whereas AVTransport's
            // Seek also takes other units, such as track numbers.
            positionMs = ModelUtil.fromTimeString(target) * 1000;
            startedAt = System.currentTimeMillis() - positionMs;
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            String relTime = ModelUtil.toTimeString(position() / 1000);
            return new PositionInfo(1, ModelUtil.toTimeString(durationMs / 1000), uri, relTime, relTime);
        }

        @Override
        public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(state);
        }

        @Override
        public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            return new MediaInfo(uri, "");
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings(PlayMode.NORMAL);
        }

        /**
         * This action and the five after it only print. They change no transport state, unlike on
         * a renderer that implements them.
         */
        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) {
            TvStandIn.print("renderer: SetNextAVTransportURI " + nextURI);
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) {
            TvStandIn.print("renderer: Record");
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) {
            TvStandIn.print("renderer: Next");
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) {
            TvStandIn.print("renderer: Previous");
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
            TvStandIn.print("renderer: SetPlayMode " + newPlayMode);
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
            TvStandIn.print("renderer: SetRecordQualityMode " + newRecordQualityMode);
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            return new TransportAction[]{TransportAction.Play, TransportAction.Pause, TransportAction.Stop, TransportAction.Seek};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return INSTANCES;
        }
    }
}
